import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends GameScreen {
    public BattleScene battleScene;
    public CardBattleScreen gameMenu;
    public int[] memberColors = new int[4];
    private static short[][] pairTable;
    public int mapIndex;
    public int mapWidth;
    public int mapHeight;
    public byte[] buffer = new byte[65536];
    public byte[][] npcScripts;
    public int[] playerPos;
    public static SpriteSheet2 shadowSprite;
    public static SpriteSheet2 vehicleSprite;
    public static SpriteSheet2 cursorSprite;
    public static SpriteSheet2 effectSprite;
    public int scrollStep;
    public int nextX = 37;
    public int nextY = 53;
    public int stepCount;
    public SpriteSheet2 tileSprite;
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
    public static int cachedLowerPalette;
    public static int cachedUpperPalette;
    public static byte[] defaultTiles;
    public SpriteSheet2 bubbleSprite;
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
    int moveDirection = 0;
    static boolean hasUpperLayer;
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
    public SpriteSheet2 effectOverlay;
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
    public static int mapMusic;
    public static int musicDelay;
    public static byte[] messageScript = new byte[3];
    public byte[] scriptCode;
    public int scriptPos;
    public byte[][] commonScripts;
    public int currentScript = -1;
    public static Image[] cachedImages = new Image[2];
    public static PagedMenu choiceMenu;
    public static PagedMenu stockMenu;
    public static PagedMenu sellMenu;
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
                            Display2.vibrate(66);
                        }
                        break;
                    case 27:
                        // On map 18, once the frame runs past the last frame of animation 0, the
                        // NPC moves to the next palette variant and restarts at frame 0.
                        if (GameScreen.gameState.mapId == 18
                                && GameScreen.spriteSet[npcType[n]].getCellLength(0) <= npcFrame[n]) {
                            npcVariant[n] = nextVariant(npcVariant[n]);
                            GameScreen.spriteSet[npcType[n]].palette = npcVariant[n];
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
                        if (GameScreen.gameState.flags[46]) {
                            return 0;
                        }
                        break;
                    case 1:
                        variantCursor = 0;
                        if (GameScreen.gameState.flags[45]) {
                            return 1;
                        }
                        break;
                    case 2:
                        variantCursor = 1;
                        if (GameScreen.gameState.flags[48]) {
                            return 2;
                        }
                        break;
                    case 3:
                        variantCursor = 2;
                        if (GameScreen.gameState.flags[47]) {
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
                revealTile(npcX[n], npcY[n]);
                revealTile(npcX[n], npcY[n] - 1);
                return;
            }
        }
    }

    // Scripted single step of an NPC; returns true once the step is finished.
    private boolean stepScriptedMove() {
        switch (scriptStep) {
            case 0:
                movingNpc = readUnsignedByte();
                movingDir = readUnsignedByte();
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
                // A false result means the NPC is not waiting yet: while NPCs move it is asked
                // again on the next tick; while they are frozen the originals are restored and the
                // step is given up.
                if (!forceStep(movingNpc, movingDir)) {
                    if (canNpcsMove()) {
                        break;
                    }
                    npcSpeed[movingNpc] = savedSpeed;
                    npcAnimRate[movingNpc] = savedAnimRate;
                    return true;
                }
                scriptStep = 2;
                break;
            case 2:
                // The step is finished once moveNpcs brings the NPC back to idle or waiting on
                // arrival, or at once for an inactive NPC, which forceStep leaves where it is.
                if (npcStates[movingNpc] != 0 && npcStates[movingNpc] != 100 && npcStates[movingNpc] != 110) {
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
        // Only a waiting NPC can be pushed; otherwise the caller asks again each tick while NPCs
        // move.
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
                return randomBelow(4000);
            case 4:
                return randomBelow(500);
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
            if ((direction = randomBelow(4)) == 2) {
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
            if (isFreeCell(x, y, npc)) {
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
        if (!isFreeCell(npcNextX[npc], npcNextY[npc], npc)) {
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
                    anim = GameScreen.gameState.flags[36] ? npcFacing[npc] : 4;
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
            GameScreen.spriteSet[npcType[npc]].palette = npcVariant[npc];
            GameScreen.spriteSet[npcType[npc]].drawFrame(graphics, anim, npcFrame[npc],
                    originX + npcX[npc] * 16 + offsetX, originY + npcY[npc] * 16 + offsetY - 6);
            GameScreen.spriteSet[npcType[npc]].palette = -1;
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
                if (GameScreen.gameState.layer == 1 && !npcUpperLayer[npc]) {
                    return false;
                }
                if (GameScreen.gameState.layer == 0 && npcUpperLayer[npc]) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean isOptionEnabled() {
        if (GameScreen.menuChoices[1] == 1) {
            return true;
        }
        return false;
    }

    private void drawPlayer(Graphics graphics) {
        if (isCutsceneActive()) {
            drawPhaseOverlay(graphics);
            return;
        }
        if (isScene(6)) {
            graphics.setClip(0 + (Display2.screenWidth - 16 >> 1), 0 + (Display2.screenHeight >> 1), 16, 16);
            // Frame runs 0 to 1 across a 16-pixel step, e.g. scrollStep 8 gives frame 1.
            int frame = scrollStep * 2 / 16;
            GameScreen.spriteCache[GameScreen.gameState.members[0].fieldSpriteIndex].drawFrame(graphics, playerPos[2], frame,
                    0 + (Display2.screenWidth - 16 >> 1), 0 + (Display2.screenHeight >> 1) + bobOffset);
            graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            return;
        }
        if (!playerVisible) {
            return;
        }
        if (GameScreen.gameState.vehicle >= 2) {
            return;
        }
        // On map 0, standing on tiles 15–20 with the next tile in 15–23 clips the player to a
        // 12-pixel-high band.
        if (GameScreen.gameState.mapId == 0 && getTile(GameScreen.gameState.position[0], GameScreen.gameState.position[1]) >= 15
                && getTile(GameScreen.gameState.position[0], GameScreen.gameState.position[1]) <= 20
                && getTile(nextX, nextY) >= 15 && getTile(nextX, nextY) <= 23) {
            // only the upper half of the player is shown here
            graphics.setClip(0 + (Display2.screenWidth - 16 >> 1), 0 + (Display2.screenHeight >> 1) - 6, 16, 12);
        }
        if (GameScreen.gameState.vehicle == 1) {
            int anim = playerPos[2];
            // Moving vehicle animations are the facing plus 4.
            if (scrollStep != 0) {
                anim += 4;
            }
            vehicleSprite.drawFrame(graphics, anim, isPlayerBusy() ? 1 : Display2.frame,
                    0 + (Display2.screenWidth - 16 >> 1), 0 + (Display2.screenHeight >> 1) - 6);
        } else {
            int frame = scrollStep * 2 / 16;
            GameScreen.spriteCache[GameScreen.gameState.members[0].fieldSpriteIndex].drawFrame(graphics, playerPos[2], frame,
                    0 + (Display2.screenWidth - 16 >> 1), 0 + (Display2.screenHeight >> 1) - 6);
        }
        // The clip is reset so later drawing is not cut to the player's box.
        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    }

    // Draws NPCs and the player in sorted order; a negative entry stands for the player.
    private void drawActors(Graphics graphics) {
        // The order is re-sorted every frame so overlap follows current positions.
        sortByCost();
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
        for (int n = 0; n < GameScreen.gameState.members.length; n++) {
            // Members already at 0 HP are skipped; living members never drop below 1 HP from this
            // damage.
            if (0 < GameScreen.gameState.members[n].hp) {
                GameScreen.gameState.members[n].hp -= amount;
                if (GameScreen.gameState.members[n].hp < 1) {
                    GameScreen.gameState.members[n].hp = 1;
                }
            }
        }
    }

    private static void damageMember(int member, int amount) {
        // Unlike damageParty, this applies even at 0 HP and raises such a member to 1.
        GameScreen.gameState.members[member].hp -= amount;
        if (GameScreen.gameState.members[member].hp < 1) {
            GameScreen.gameState.members[member].hp = 1;
        }
    }

    private void updateMemberColors(int mask) {
        // Exactly four party members are assumed.
        for (int n = 0; n < 4; n++) {
            // Status bit 2 takes priority over bit 1; only members with neither bit get the mask
            // highlight 41.
            if ((GameScreen.gameState.members[n].status & 2) != 0) {
                memberColors[n] = 42;
            } else if ((GameScreen.gameState.members[n].status & 1) != 0) {
                memberColors[n] = 32;
            } else {
                memberColors[n] = 30;
            }
            if (memberColors[n] == 30 && (mask & GameScreen.gameState.members[n].getClassMask()) != 0) {
                memberColors[n] = 41;
            }
        }
    }

    public int stripeWidth;

    public boolean suppressHint = false;

    public int animFrame;

    public int transitionState = 4;

    public int transitionFrame;

    public static int tilesetId;

    public int colorChoice;

    public boolean actionDone;

    public boolean chainNext;

    boolean stepFinished;

    boolean checkTileEvent;

    public int npcTalkPhase = 0;

    public int randomValue;

    public boolean facingCheck;

    public boolean checkEntity;

    public boolean checkNpc;

    public boolean checkSpecialTile;

    int stackTop = -1;

    int[] stack = new int[100];

    // Runs script operations until one of them needs to wait for the next frame.
    private void runScript() {
        // Nothing runs while paused, so no script step or input handling happens in that frame.
        if (delayTicks > 0) {
            return;
        }
        // Only the stack, jump and state operations set chainNext, so a script runs straight
        // through them in one frame. Any other operation ends the frame, and the loop resumes from
        // it on the next call.
        do {
            chainNext = false;
            // A finished operation hands control back to processEvents, which either starts or
            // continues a script or chooses the next eventState from input.
            if (actionDone) {
                processEvents();
            }
            try {
                // actionDone is set before the switch so that an operation that throws still
                // counts as finished, and the next pass goes back to processEvents instead of
                // retrying it.
                actionDone = true;
                switch (eventState) {
                    case 0:
                        actionDone = noopFlag();
                        break;
                    case 1:
                        actionDone = stepScriptedMove();
                        break;
                    case 2:
                        actionDone = movePlayerStep();
                        break;
                    case 4:
                        actionDone = readDirection();
                        break;
                    case 6:
                        actionDone = updateTransition();
                        break;
                    case 7:
                        actionDone = beginSetup();
                        break;
                    case 8:
                        actionDone = updateGame();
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
                        activateNpc(readUnsignedByte());
                        chainNext = true;
                        break;
                    case 19:
                        removeNpc(readUnsignedByte());
                        chainNext = true;
                        break;
                    case 20:
                        actionDone = runTeleport();
                        chainNext = true;
                        break;
                    case 21:
                        actionDone = runScrollDelay();
                        chainNext = true;
                        break;
                    case 22:
                        actionDone = runDoorTransition();
                        break;
                    case 23:
                        actionDone = sendScriptKey();
                        break;
                    case 24:
                        actionDone = runSavePoint();
                        break;
                    case 25:
                        GameScreen.loadMapSprite(14);
                        menuActive = true;
                        actionDone = true;
                        break;
                    case 26:
                        actionDone = runActionScene();
                        break;
                    case 27:
                        actionDone = runFadeOut();
                        break;
                    case 28:
                        actionDone = runFadeIn();
                        break;
                    case 29:
                        actionDone = runSetMapMusic();
                        break;
                    case 30:
                        actionDone = runMove();
                        break;
                    case 31:
                        actionDone = runWaitDelay();
                        break;
                    case 34:
                        actionDone = updateDialog(true);
                        break;
                    // An unknown opcode falls back to idle (0) rather than being retried every
                    // frame.
                    default:
                        eventState = 0;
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
        if (hasRecordData()) {
            if (readNextRecord()) {
                return;
            }
            if ((0 > currentScript || currentScript > 3) && inputLocked && !(isPlayerBusy() || isCutsceneActive()) && (!GameScreen.gameState.flags[27] || GameScreen.gameState.members[0].jobId >= 6)) {
                if (this.suppressHint) {
                    this.suppressHint = false;
                } else {
                    GameScreen.setHints(-1, 154);
                }
            }
            // Clearing code marks the script as done, so this block fires only once per script.
            scriptCode = null;
        }
        if (!inputLocked) {
            updateState();
            return;
        }
        if (GameScreen.gameState.flags[40] && !GameScreen.gameState.flags[25]) {
            loadCode(npcScripts[9]);
            return;
        }
        // Flag 22 is set before the script starts, so this script plays only once even if flag 42
        // stays set.
        if (GameScreen.gameState.flags[42] && !GameScreen.gameState.flags[22]) {
            GameScreen.gameState.flags[22] = true;
            loadCode(npcScripts[5]);
            return;
        }
        if (GameScreen.gameState.flags[41] && !GameScreen.gameState.flags[39]) {
            switch (GameScreen.gameState.mapId) {
                case 9:
                    // On map 9 the script runs only inside the open box 36..50 by 4..18. Anywhere
                    // else the built-in and entity 13 are used instead. Flag 39 is set either way,
                    // so this happens once.
                    if (35 < playerPos[0] && playerPos[0] < 51 && 3 < playerPos[1] && playerPos[1] < 19) {
                        loadCode(npcScripts[26]);
                        break;
                    }
                    loadScript(7);
                    activateNpc(13);
                    break;
                default:
                    loadScript(7);
                    break;
            }
            GameScreen.gameState.flags[39] = true;
            return;
        }
        if (GameScreen.gameState.flags[44] && !GameScreen.gameState.flags[26]) {
            Display2.vibrate(66);
            loadCode(npcScripts[34]);
            return;
        }
        // The spriteId < 6 check makes the +6 shift happen only once. After it, flag 27 no longer
        // fires this block.
        if (GameScreen.gameState.flags[27] && GameScreen.gameState.members[0].jobId < 6) {
            for (int i = 0; i < 4; i++) {
                GameScreen.gameState.members[i].jobId += 6;
            }
            // reload the party sprites for the new sprite set
            BitmapHeader[] members = GameScreen.gameState.members;
            ResourceReader.open("ch", 48, GameScreen.chPackOffsets);
            for (int i = 0; i < members.length; i++) {
                System.gc();
                short sprite = members[i].jobId;
                // Each member gets two sprite slots, i and 4 + i, and each slot holds two frames.
                // With four members this uses slots 0..7.
                members[i].spriteIndex = i;
                members[i].fieldSpriteIndex = 4 + i;
                GameScreen.loadSprite(members[i].spriteIndex, sprite * 4, 1 + sprite * 4);
                GameScreen.loadSprite(members[i].fieldSpriteIndex, 2 + sprite * 4, 3 + sprite * 4);
            }
            ResourceReader.close();
            loadScript(6);
            return;
        }
        // The three bytes written to registers[4] hold fresh random values for the built-in to
        // read.
        if (dialogActive) {
            randomValue = GameScreen.random.nextInt();
            commonScripts[4][4] = (byte) GameScreen.random.nextInt();
            commonScripts[4][3] = (byte) GameScreen.random.nextInt();
            commonScripts[4][2] = (byte) GameScreen.random.nextInt();
            loadScript(4);
            return;
        }
        if (menuActive) {
            loadScript(5);
            return;
        }
        if (0 <= this.talkTarget) {
            switch (npcTalkPhase) {
                case 0:
                    // turn the NPC to face the player
                    switch (playerPos[2]) {
                        case 0:
                            this.npcFacing[this.talkTarget] = 2;
                            break;
                        case 1:
                            this.npcFacing[this.talkTarget] = 3;
                            break;
                        case 2:
                            this.npcFacing[this.talkTarget] = 0;
                            break;
                        case 3:
                            this.npcFacing[this.talkTarget] = 1;
                            break;
                        default:
                            break;
                    }
                    GameScreen.setHints(-1, -1);
                    loadCode(npcScripts[npcScriptIndex[this.talkTarget]]);
                    // Phase 1 runs after the NPC's script ends. It resets the NPC's facing only
                    // when npcSpeed is below 1, then releases the conversation.
                    npcTalkPhase = 1;
                    break;
                case 1:
                    if (npcSpeed[this.talkTarget] < 1) {
                        this.npcFacing[this.talkTarget] = npcFlags[this.talkTarget];
                    }
                    this.talkTarget = -1;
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
                if (tilesetId == 3 && getTile(playerPos[0], playerPos[1]) == 21) {
                    GameScreen.playSound(1, 12);
                    requestScene(6);
                    return;
                }
            }
            stepFinished = false;
            try {
                // Any exception while reading these fields is ignored, and the remaining step
                // checks still run.
                if (GameScreen.gameState.flags[34] && !GameScreen.gameState.flags[35] && GameScreen.gameState.mapId == 0 && GameScreen.gameState.position[0] == 153 && GameScreen.gameState.position[1] == 147) {
                    stripeWidth = -2;
                    targetValue = 12;
                    eventState = 0;
                    return;
                }
            } catch (Exception e) {}
            for (int i = 0; i < eventX.length; i++) {
                // Hazard scripts never trigger while on the airship (vehicle 3).
                if (playerPos[0] == eventX[i] && playerPos[1] == eventY[i] && GameScreen.gameState.vehicle != 3) {
                    loadCode(npcScripts[eventTypes[i]]);
                    return;
                }
            }
            boolean hurt = false;
            // Status bit 4 costs each affected member 1 point per step, but only when walking.
            if (GameScreen.gameState.vehicle == 0) {
                for (int i = 0; i < GameScreen.gameState.members.length; i++) {
                    if ((GameScreen.gameState.members[i].status & 4) != 0) {
                        damageMember(i, 1);
                        colorChoice = 2;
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
                requestScene(8);
            }
            // The encounter roll comes last, after damage from this same step has already been
            // applied.
            if (rollEncounter()) {
                GameScreen.setHints(-1, -1);
                targetValue = 3;
                eventState = 0;
                return;
            }
        }
        if (GameScreen.gameState.mapId == 0) {
            System.currentTimeMillis();
            if (Display2.isHeld(1L, 1L)) {
                targetValue = 14;
                return;
            }
        }
        // States 5, 6 and 7 take over input until the animator finishes. Then 6 (leaving the airship)
        // ends in state 4, and 5 and 7 end in state 0. Any other state at 5 or above never ends
        // here.
        if (transitionState >= 5) {
            GameScreen.setHints(-2, -2);
            if (effectSprite.isFinished(transitionState, transitionFrame + 1)) {
                transitionFrame = 0;
                GameScreen.setHints(-1, 154);
                if (transitionState == 6) {
                    // Map music -1 is no music, as in tickMusic: the airship's music just stops.
                    if (mapMusic == -1) GameScreen.stopSounds(0);
                    else GameScreen.playSound(0, mapMusic);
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
        // In state 0, playerPos points at the airship's array, so this copies the airship's tile into
        // position each frame.
        if (transitionState == 0) {
            GameScreen.gameState.position[0] = playerPos[0];
            GameScreen.gameState.position[1] = playerPos[1];
        }
        if (Display2.isKeyPressed(16416L, 16416L)) {
            if (GameScreen.gameState.vehicle == 3) {
                // leave the airship if the tile allows it
                byte tile;
                // Tiles 0 and 10..14 let the player leave the airship. Any other tile goes to state
                // 7, which returns to state 0, so the player stays on board.
                if ((tile = getTile(playerPos[0], playerPos[1])) != 0 && (10 > tile || tile > 14)) {
                    this.transitionState = 7;
                } else {
                    GameScreen.gameState.position[0] = playerPos[0];
                    GameScreen.gameState.position[1] = playerPos[1];
                    GameScreen.gameState.position[2] = playerPos[2];
                    // From here playerPos refers to position itself, not a copy. Later writes
                    // to playerPos change the saved game state directly.
                    playerPos = GameScreen.gameState.position;
                    this.transitionState = 6;
                }
                transitionFrame = 0;
                return;
            }
            if (isOnAirship(GameScreen.gameState.position[0], GameScreen.gameState.position[1])) {
                // playerPos now refers to airshipPosition, so moving on board writes the airship's
                // coordinates. The facing is reset to 0.
                playerPos = GameScreen.gameState.airshipPosition;
                playerPos[2] = 0;
                GameScreen.gameState.vehicle = 3;
                transitionState = 5;
                transitionFrame = 0;
                tickMusic();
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
            int frontX = playerPos[0];
            int frontY = playerPos[1];
            if (playerPos[2] == 0) {
                frontY++;
            }
            if (playerPos[2] == 2) {
                frontY--;
            }
            if (playerPos[2] == 1) {
                frontX--;
            }
            if (playerPos[2] == 3) {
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
            if (checkEntity && (entity = npcAt(frontX, frontY)) != -1) {
                interactNpc(entity, 1);
                checkEntity = false;
                checkSpecialTile = false;
                return;
            }
            int npc;
            if (checkNpc && (npc = findTileIndex(frontX, frontY)) != -1) {
                unlockItem(npc);
                checkNpc = false;
                return;
            }
            if (checkSpecialTile && getTile(frontX, frontY) == 80 && tilesetId == 1) {
                loadScript(9);
                checkSpecialTile = false;
                return;
            }
            facingCheck = false;
        }
        if (Display2.isKeyPressed(1024L, 1024L)) {
            return;
        }
        if (!(isPlayerBusy() || isCutsceneActive())) {
            if (Display2.isKeyPressed(8192L, 8192L)) {
                targetValue = 7;
                return;
            }
            if (Display2.isHeld(131076L, 131136L)) {
                loadScript(0);
                return;
            }
            if (Display2.isHeld(262400L, 262160L)) {
                loadScript(1);
                return;
            }
            if (Display2.isHeld(32784L, 32772L)) {
                loadScript(3);
                return;
            }
            if (Display2.isHeld(65600L, 65792L)) {
                loadScript(2);
                return;
            }
        }
        // With no input, the screen goes back to idle (0) for this frame.
        eventState = 0;
    }

    private boolean jump() {
        scriptPos = readUnsignedShort();
        return true;
    }

    /**
     * The jump target is always read, so the reader moves past the operand even when the jump is
     * not taken.
     */
    private boolean jumpIfTrue() {
        int target = readUnsignedShort();
        if (pop() != 0) {
            scriptPos = target;
        }
        return true;
    }

    private boolean endScript() {
        // Setting scriptPos to the end of the script marks it as finished.
        scriptPos = scriptCode.length;
        return true;
    }

    // Pushes a literal or a game state value onto the script stack.
    private boolean pushValueStep() {
        // The first number 1 means an inline literal follows. Any other value means a second
        // number picks the game-state source. An unknown source pushes nothing, which leaves the
        // stack one entry short for what follows.
        if (readUnsignedByte() == 1) {
            push(readShort());
            return true;
        }
        switch (readUnsignedByte()) {
            case 1:
                {
                    int row = readUnsignedByte();
                    int column = readUnsignedByte();
                    push(GameScreen.gameState.inventory[row][column]);
                    break;
                }
            case 2:
                {
                    int index = readUnsignedByte();
                    push(GameScreen.gameState.keyItems[index]);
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
                    push(GameScreen.gameState.playTime);
                    break;
                }
            case 6:
                {
                    push(GameScreen.gameState.steps);
                    break;
                }
            case 7:
                {
                    int index = readUnsignedByte();
                    push(GameScreen.gameState.position[index]);
                    break;
                }
            case 8:
                {
                    push(GameScreen.gameState.mapId);
                    break;
                }
            case 9:
                {
                    int index = readUnsignedByte();
                    push(GameScreen.gameState.previousPosition[index]);
                    break;
                }
            case 10:
                {
                    push(playerPos[2]);
                    break;
                }
            case 11:
                {
                    int index = readUnsignedByte();
                    push(GameScreen.gameState.shipPosition[index]);
                    break;
                }
            case 12:
                {
                    int index = readUnsignedByte();
                    push(GameScreen.gameState.airshipPosition[index]);
                    break;
                }
            case 13:
                {
                    push(GameScreen.gameState.vehicle);
                    break;
                }
            case 14:
                {
                    int index = readUnsignedByte();
                    push(GameScreen.gameState.flags[index] ? 1 : 0);
                    break;
                }
            case 15:
                {
                    int index = readUnsignedByte();
                    push(GameScreen.gameState.switches[index] ? 1 : 0);
                    break;
                }
            case 16:
                {
                    // The two numbers are read left to right, so the first is x and the second is
                    // y.
                    push(getTile(readUnsignedByte(), readUnsignedByte()));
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
        int operator = readUnsignedByte();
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
        switch (readUnsignedByte()) {
            case 1:
                {
                    int row = readUnsignedByte();
                    int column = readUnsignedByte();
                    GameScreen.gameState.inventory[row][column] = (short) value;
                    break;
                }
            case 2:
                {
                    int index = readUnsignedByte();
                    GameScreen.gameState.keyItems[index] = (short) value;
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
                GameScreen.gameState.playTime = value;
                break;
            case 6:
                GameScreen.gameState.steps = value;
                break;
            case 7:
                {
                    int index = readUnsignedByte();
                    GameScreen.gameState.position[index] = value;
                    break;
                }
            case 8:
                GameScreen.gameState.mapId = (short) value;
                break;
            case 9:
                {
                    int index = readUnsignedByte();
                    GameScreen.gameState.previousPosition[index] = value;
                    break;
                }
            case 10:
                playerPos[2] = (short) value;
                break;
            case 11:
                {
                    int index = readUnsignedByte();
                    GameScreen.gameState.shipPosition[index] = value;
                    break;
                }
            case 12:
                {
                    int index = readUnsignedByte();
                    GameScreen.gameState.airshipPosition[index] = value;
                    break;
                }
            case 13:
                GameScreen.gameState.vehicle = (short) value;
                break;
            case 14:
                {
                    int index = readUnsignedByte();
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
                    int index = readUnsignedByte();
                    GameScreen.gameState.switches[index] = value != 0;
                    break;
                }
            case 16:
                {
                    int tileX = readUnsignedByte();
                    int tileY = readUnsignedByte();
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
        switch (scriptStep) {
            case 0:
                {
                    switch (readByte()) {
                        case 0:
                            // The target wraps across map edges, the same way the front-tile check
                            // does.
                            nextY = playerPos[1] + 1;
                            if (mapHeight <= nextY) {
                                nextY = 0;
                            }
                            playerPos[2] = 0;
                            this.moveDirection = 0;
                            break;
                        case 1:
                            nextX = playerPos[0] - 1;
                            if (nextX < 0) {
                                nextX = mapWidth - 1;
                            }
                            playerPos[2] = 1;
                            this.moveDirection = 1;
                            break;
                        case 2:
                            nextY = playerPos[1] - 1;
                            if (nextY < 0) {
                                nextY = mapHeight - 1;
                            }
                            playerPos[2] = 2;
                            this.moveDirection = 2;
                            break;
                        case 3:
                            nextX = playerPos[0] + 1;
                            if (mapWidth <= nextX) {
                                nextX = 0;
                            }
                            playerPos[2] = 3;
                            this.moveDirection = 3;
                            break;
                        default:
                            break;
                    }
                    checkLeaveShip(nextX, nextY);
                    checkLeaveWater(nextX, nextY);
                    // Airship speed is 16 and vehicle 2 is 8, but the overlay check comes last and
                    // forces 8 off map 0, even on the airship.
                    chaseSpeed = 4;
                    if (GameScreen.gameState.vehicle == 3) {
                        chaseSpeed = 16;
                    }
                    if (GameScreen.gameState.vehicle == 2) {
                        chaseSpeed = 8;
                    }
                    if (isCutsceneActive() && GameScreen.gameState.mapId != 0) {
                        chaseSpeed = 8;
                    }
                    // pathIndex equals chaseSpeed. pathLength is 16 / chaseSpeed: rate 4 gives 4
                    // frames, rate 8 gives 2 and rate 16 gives 1.
                    pathIndex = chaseSpeed * 16 / 16;
                    pathLength = 16 / chaseSpeed;
                    pathTargetX = playerPos[0];
                    pathTargetY = playerPos[1];
                    if (!canMoveTo(nextX, nextY)) {
                        nextY = playerPos[1];
                        nextX = playerPos[0];
                        scrollStep = 0;
                        pathLength = 0;
                        moved = true;
                        if (isOnWater(playerPos[0], playerPos[1])) {
                            enterWater();
                        }
                        break;
                    }
                    swapTileAhead();
                    scriptStep = 1;
                }
                // falls through
            case 1:
                scrollStep += chaseSpeed;
                // A step is one tile of 16 phase units. The position changes only when a step
                // completes, so the other checks see the old tile until then.
                if (16 <= scrollStep) {
                    // Layer switching runs before position is updated, while nextX/nextY still hold
                    // the new tile and pathTargetX/pathTargetY the old one.
                    switchLayer();
                    if (moveDirection != 2) {
                        restoreTileBehind();
                    }
                    GameScreen.gameState.steps++;
                    // The step counter stops at 999999999 instead of growing further.
                    if (GameScreen.gameState.steps > 999999999) {
                        GameScreen.gameState.steps = 999999999;
                    }
                    playerPos[0] = (short) nextX;
                    playerPos[1] = (short) nextY;
                    scrollStep = 0;
                    stepFinished = true;
                    checkTileEvent = true;
                    moved = true;
                    if (isOnWater(playerPos[0], playerPos[1])) {
                        enterWater();
                    }
                    if (isOnShip(playerPos[0], playerPos[1])) {
                        stepOntoShip();
                    }
                    GameScreen.gameState.currentTile = getTile(playerPos[0], playerPos[1]);
                }
                break;
            default:
                break;
        }
        return moved;
    }

    // Switches the drawing layer when the player walks onto or off tiles 13 and 14.
    private void switchLayer() {
        // Walking onto tile 13 or 14 moves the player up to layer 1. Having tile 13 or 14 on the
        // row above drops the player back to layer 0. The row above wraps to the bottom row at y =
        // 0.
        if (!hasUpperLayer) {
            return;
        }
        if ((getTile(nextX, nextY) == 13 || getTile(nextX, nextY) == 14) && GameScreen.gameState.layer == 0) {
            GameScreen.gameState.layer = 1;
            markCacheStale();
            playerPos[0] = nextX;
            playerPos[1] = nextY;
        }
        int aboveY;
        if ((aboveY = nextY - 1) < 0) {
            aboveY = mapHeight - 1;
        }
        if ((getTile(nextX, aboveY) == 13 || getTile(nextX, aboveY) == 14) && GameScreen.gameState.layer == 1) {
            GameScreen.gameState.layer = 0;
            markCacheStale();
        }
    }

    private void swapTileAhead() {
        if (GameScreen.gameState.mapId == 0) {
            return;
        }
        // Tile 13 under the player becomes 14 when a step starts, and restoreTileBehind turns the
        // left tile back into 13. Both are skipped on map 0.
        if (getTile(nextX, nextY) == 13) {
            setTile(nextX, nextY, 14);
            revealTile(nextX, nextY);
            if (hasUpperLayer) {
                GameScreen.playSound(1, 3);
            }
        }
    }

    private void restoreTileBehind() {
        if (GameScreen.gameState.mapId == 0) {
            return;
        }
        if (getTile(pathTargetX, pathTargetY) == 14) {
            setTile(pathTargetX, pathTargetY, 13);
            revealTile(pathTargetX, pathTargetY);
            if (hasUpperLayer) {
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
        for (int i = 0; i < npcCount; i++) {
            boolean counted = false;
            if (npcStates[i] != 0) {
                if (targetX == npcPrevX[i] && targetY == npcPrevY[i]) {
                    npcCooldown[i] += 2;
                    counted = true;
                    // The player may enter an entity's old cell if the entity will finish leaving
                    // no later than the player arrives. For example, an entity at progress 8 and
                    // speed 4 needs (16 - 8) / 4 = 2 frames, and a player at phase 0 and rate 4
                    // needs 4, so the move is allowed.
                    if (npcStepSize[i] != 0 && (16 - npcStep[i]) / npcStepSize[i] <= (16 - scrollStep) / chaseSpeed) {
                        continue;
                    }
                }
                if (targetX == npcX[i] && targetY == npcY[i]) {
                    if (!counted) {
                        npcCooldown[i] += 2;
                        counted = true;
                    }
                    if (npcSpeed[i] < 1) {
                        return false;
                    }
                    // chaseSpeed is always 4 or more here, so these lines always refuse the move.
                    // For speed 0 and speed 1, where 16 / 1 = 16 > 15, they also signal the entity
                    // with action 2.
                    if (npcStepSize[i] == 0) {
                        interactNpc(i, 2);
                        return chaseSpeed <= npcStepSize[i];
                    }
                    if (15 < 16 / npcStepSize[i]) {
                        interactNpc(i, 2);
                        return chaseSpeed <= npcStepSize[i];
                    }
                }
                // A cell the entity is about to enter is always blocked.
                if (targetX == npcNextX[i] && targetY == npcNextY[i]) {
                    if (!counted) {
                        npcCooldown[i] += 2;
                    }
                    interactNpc(i, 2);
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
        if (playerPos[0] == cellX && playerPos[1] == cellY) {
            return false;
        }
        if (nextX == cellX && nextY == cellY) {
            return false;
        }
        for (int i = 0; i < npcCount; i++) {
            if (npcStates[i] != 0 && i != ignoredEntity) {
                if (cellX == npcX[i] && cellY == npcY[i]) {
                    return false;
                }
                if (cellX == npcNextX[i] && cellY == npcNextY[i]) {
                    return false;
                }
            }
        }
        if (getTile(cellX, cellY) != 13 && getTile(cellX, cellY) != 14) {
            for (int i = 0; i < eventX.length; i++) {
                if (cellX == eventX[i] && cellY == eventY[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

 public int animStep;

 public SpriteSheet2 ballSprite;

 public int frameCount;

 public boolean battleQueued = false;
 boolean selectionConfirmed;

 public int battleStage = 0;

 public int battleGroup = 0;

 public int bannerHeight;

 public int cursorRow;

 public boolean cacheStale = false;

 public SpriteSheet2 npcBubbleSprite;

 public boolean effectVisible;

 public int effectStep;

 public int effectFrame;

 public int sceneState;

 public int animPhase;

 public int animIndex;

 public int mapSpriteId;

 public int animFrames;

 public int doorX;

 public int doorY;

 int waitFrames;

 public int drawMode = 5;

 int dialogIndex;

 public int boxHeight;

 public int charIndex;

 public int charSpeed;

 public int dialogPageIndex;

 public int dialogLineIndex;

 static int cacheTileX;

 static int cacheTileY;

 private boolean isWalkable(int cx, int cy) {
  switch (GameScreen.gameState.mapId) {
   case 0:
    if (getTile(cx, cy) == 103) {
     return true;
    }
    break;
   case 10:
    if (getTile(cx, cy) == 60) {
     return true;
    }
    break;
   case 18:
    if (getTile(cx, cy) == 42) {
     return true;
    }
    break;
  }
  // vehicle 0 and 1 use the walk rules, 2 uses its own tile ranges, and any other value (the
  // flying vehicle) passes every tile.
  if (GameScreen.gameState.vehicle <= 1) {
   // Tiles numbered below mapIndex can be walked on.
   if (getTile(cx, cy) < mapIndex) {
    return true;
   }
   if (this.isOnShip(cx, cy)) {
    return true;
   }
  } else if (GameScreen.gameState.vehicle == 2) {
   if ((61 <= getTile(cx, cy) && getTile(cx, cy) <= 65)
     || (5 <= getTile(cx, cy) && getTile(cx, cy) <= 9)
     || (GameScreen.gameState.flags[43] && getTile(cx, cy) == 57)) {
    return true;
   }
  } else {
   return true;
  }
  return false;
 }

 private boolean beginSetup() {
  switch (this.scriptStep) {
   case 0:
    this.battleStage = this.readUnsignedByte();
    this.battleGroup = this.readUnsignedByte();
    this.battleQueued = true;
    this.cursorRow = 0;
    this.targetValue = 3;
    scriptStep = 1;
    break;
   case 1:
    return true;
  }
  return false;
 }

 private boolean runWaitDelay() {
  switch (this.scriptStep) {
   case 0:
    this.waitFrames = this.readUnsignedShort();
    // A zero count is raised to 1 so the wait always lasts at least one extra frame.
    if (this.waitFrames < 1) {
     this.waitFrames = 1;
    }
    scriptStep = 1;
   // No break: after reading the count, the first decrement happens in the same call, so a count
   // of N finishes on call N+1.
   case 1:
    if (this.waitFrames <= 0) {
     return true;
    }
    this.waitFrames--;
    break;
  }
  return false;
 }

 private boolean readDirection() {
  byte dir = readByte();
  this.playerPos[2] = dir;
  this.moveDirection = dir;
  return true;
 }

 private boolean runScrollDelay() {
  byte frames;
  if ((frames = this.readByte()) < 1) {
   frames = 1;
  }
  Display2.vibrate(66 * frames);
  return true;
 }

 private boolean updateTransition() {
  byte flag;
  int xRaw;
  int yRaw;
  int x;
  int y;
  int idle;

  switch (this.scriptStep) {
   case 0:
    if (this.isSceneBusy()) {
     break;
    }
    GameScreen.stopSounds(1);
    GameScreen.stopSounds(0);
    GameScreen.playSound(1, 59);
    this.requestScene(3);
    GameScreen.setHints(-1, -1);
    scriptStep = 1;
    break;

   case 1:
    if (this.isSceneBusy()) {
     break;
    }
    scriptStep = 2;
    break;

   case 2:
    flag = this.readByte();
    xRaw = this.readUnsignedByte();
    yRaw = this.readUnsignedByte();
    idle = this.readUnsignedByte();

    // Flag 0 clears the return stack; otherwise, unless dialogActive is set, the current mode, position
    // and layer are pushed so a later return can restore them, but only when the mode actually
    // changes.
    if (flag == 0) {
     this.clearStack();
    } else {
     if (!this.dialogActive) {
      if (GameScreen.gameState.mapId != flag) {
       this.pushStack(GameScreen.gameState.mapId);
       this.pushStack((short) this.playerPos[0]);
       this.pushStack((short) this.playerPos[1]);
       this.pushStack(GameScreen.gameState.layer);
      }
     }
    }

    this.setLevel(flag, false);
    // A mode of 0 with coordinates 0,0 keeps the current position instead of moving to the origin.
    boolean hasForce = (flag != 0 || xRaw != 0 || yRaw != 0);

    if (hasForce) {
     // Coordinates are taken modulo the map size so out-of-range script values still land on the
     // map.
     x = xRaw % this.mapWidth;
     y = yRaw % this.mapHeight;
     this.playerPos[0] = (short) x;
     this.playerPos[1] = (short) y;
    }

    this.playerPos[2] = this.moveDirection = idle;
    scriptStep = 3;
    break;

   case 3:
    placeStartPosition();
    scriptStep = 4;
    break;

   case 4:
    // First argument is true for modes 0, 17 and 62; second only for 0 and 62.
    setWrap((GameScreen.gameState.mapId == 0)
        || (GameScreen.gameState.mapId == 17)
        || (GameScreen.gameState.mapId == 62),
      ((GameScreen.gameState.mapId == 0)
       || (GameScreen.gameState.mapId == 62)));

    trySave();
    this.beginTransition();
    this.dialogActive = false;
    this.menuActive = false;
    this.inputLocked = false;
    return true;
  }

  return false;
 }

 /**
  * Saving only happens when menu choice 5 is 1; any exception is swallowed and reported as false.
  */
 private static boolean trySave() {
  try {
   if (GameScreen.menuChoices[5] == 1) {
    GameScreen.saveGameState(GameScreen.gameState, 3);
   }
   return true;
  } catch (Exception ex) {
   return false;
  }
 }

 private boolean updateDialog(boolean useAlt) {
  switch (this.scriptStep) {
   case 0:
    if (this.isSceneBusy()) {
     break;
    }
    GameScreen.setHints(153, -1);
    this.dialogIndex = this.readUnsignedShort();
    if (useAlt) {
     // The alternate flag selects strings offset by 766 in the string table.
     this.dialogIndex += 766;
    }
    this.dialogKey = GameScreen.getString(this.dialogIndex);
    this.dialogLines = this.wrapText(this.dialogKey);
    this.scriptStep = 1;
    this.drawMode = 1;
    this.dialogPageIndex = 0;
    if (GameScreen.musicIndex == -1) {
     GameScreen.playSound(1, 7);
    }
    break;
   case 1:
    // The box grows 11 pixels per frame; from 0 it reaches 66 after six steps, then is clamped.
    if (this.boxHeight < 66) {
     this.boxHeight += 11;
     break;
    }
    this.boxHeight = 66;
    this.charIndex = 0;
    // Menu choice 0 equal to 1 reveals 20 characters per frame instead of 2.
    this.charSpeed = GameScreen.menuChoices[0] == 1 ? 20 : 2;
    this.dialogLineIndex = 0;
    scriptStep = 2;
    drawMode = 2;
    break;
   case 2:
    this.charIndex += charSpeed;
    // Instant mode or the confirm keys jump straight to the last line of the page fully shown.
    if ((GameScreen.menuChoices[0] == 1) || Display2.isKeyPressed(20512L, 20512L)) {
     this.dialogLineIndex = 3;
     this.charIndex = this.dialogLines[this.dialogPageIndex][this.dialogLineIndex].length();
    }
    // Each page is assumed to hold exactly four lines; dialogLineIndex reaching 4 ends the page.
    if (this.charIndex >= this.dialogLines[this.dialogPageIndex][this.dialogLineIndex].length()) {
     this.charIndex = 0;
     this.dialogLineIndex++;
     if (this.dialogLineIndex >= 4) {
      this.scriptStep = 3;
      this.drawMode = 3;
     }
    }
    break;
   case 3:
    if (Display2.isKeyPressed(20512L, 20512L)) {
     this.dialogPageIndex++;
     // After the last page the box starts closing; otherwise it reopens for the next page.
     if (this.dialogPageIndex >= this.dialogLines.length) {
      this.scriptStep = 4;
      this.drawMode = 4;
      if (GameScreen.musicIndex == -1) {
       GameScreen.playSound(1, 9);
      }
      break;
     }
     this.scriptStep = 1;
     this.drawMode = 1;
    }
    break;
   case 4:
    // Shrinks 11 pixels per frame until at most 16.
    if (this.boxHeight > 16) {
     this.boxHeight -= 11;
     break;
    }
    this.scriptStep = 5;
    this.drawMode = 5;
    GameScreen.setHints(-2, -2);
    return true;
  }
  return false;
 }

 private void drawDialog(Graphics graphics) {
  switch (this.drawMode) {
   case 0:
    return;
   case 1:
   case 4:
    // The box is centred on y=33, half of the full 66-pixel height.
    GameScreen.drawFramePanel(graphics, 0, 33 - this.boxHeight / 2, Display2.screenWidth, this.boxHeight);
    break;

   case 2:
    GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 66);

    if (this.dialogLineIndex > 0) {
     for (int line = 0; line < dialogLineIndex; line++) {
      // Lines are 14 pixels apart, starting 12 pixels from the top.
      GameScreen.drawText(graphics, this.dialogLines[this.dialogPageIndex][line], 5, 5 + line * 14 + 7, 6);
     }
    }
    // Only the current line is cut to charIndex characters, producing the typewriter effect.
    GameScreen.drawText(graphics, this.dialogLines[this.dialogPageIndex][this.dialogLineIndex].substring(0, this.charIndex), 5, 5 + this.dialogLineIndex * 14 + 7, 6);
    break;
   case 3:
    GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 66);
    for (int line = 0; line < 4; line++) {
     GameScreen.drawText(graphics, this.dialogLines[this.dialogPageIndex][line], 5, 5 + line * 14 + 7, 6);
    }
    break;
  }
 }

 private boolean runMove() {
  this.interactNpc(this.readUnsignedByte(), this.readUnsignedByte());
  return true;
 }

 private void stepTo(int x, int y) {
  this.playerPos[0] = this.nextX = this.pathTargetX = x;
  this.playerPos[1] = this.nextY = this.pathTargetY = y;
  this.markCacheStale();
 }

 private boolean runTeleport() {
  this.stepTo(this.readUnsignedByte(), this.readUnsignedByte());
  return true;
 }

 private static boolean isLanded() {
  if (GameScreen.gameState.mapId == 0) {
   if (GameScreen.gameState.flags[26]) {
    return true;
   }
  }
  return false;
 }

 private boolean isOnAirship(int cx, int cy) {
  if (this.isLanded() && cx == GameScreen.gameState.airshipPosition[0] && cy == GameScreen.gameState.airshipPosition[1]) {
   return true;
  }
  return false;
 }

 private void renderScene(Graphics graphics) {
  this.updateScroll();
  this.drawView(graphics);
 }

 private void markCacheStale() {
  this.cacheStale = true;
 }

 /**
  * Skipped entirely once markCacheStale has set cacheStale.
  */
 private void revealTile(int cx, int cy) {
  if (this.cacheStale) {
   return;
  }
  // Only tiles inside the cached window are redrawn; the window spans ceil(screenWidth/16)+1
  // columns, e.g. 240 pixels gives 16 columns.
  if (!((cx >= ShopScreen.cacheTileX) && (cx < ShopScreen.cacheTileX + ((Display2.screenWidth + 16 - 1) / 16 + 1)))) {
   return;
  }
  // Same test for rows; a 320-pixel screen gives 21 rows.
  if (!((cy >= ShopScreen.cacheTileY) && (cy < ShopScreen.cacheTileY + ((Display2.screenHeight + 16 - 1) / 16 + 1)))) {
   return;
  }
  this.renderCacheRegion(cx, cy, 1, 1);
 }

 // Draws one map tile, wrapping both the tile coordinates and the screen position around the map edges.
 private void drawTile(Graphics graphics, int cx, int cy) {
  int wrapX = cx;
  int wrapY = cy;
  // Wrapping subtracts or adds one map width only once, so cx must lie within one map width of the
  // valid range.
  if (this.mapWidth <= wrapX) {
   wrapX -= this.mapWidth;
  }
  if (wrapX < 0) {
   wrapX += this.mapWidth;
  }
  if (this.mapHeight <= wrapY) {
   wrapY -= this.mapHeight;
  }
  if (wrapY < 0) {
   wrapY += this.mapHeight;
  }
  // The camera centres the player: half the screen minus the player's pixel position, plus the
  // in-progress step offset scrollStep*offset*16/16.
  int originX = ((Display2.screenWidth - 16 >> 1) - ((this.playerPos[0] * 16) - ((this.scrollStep * this.scrollDx * 16) / 16)));
  int originY = ((Display2.screenHeight >> 1) - ((this.playerPos[1] * 16) - ((this.scrollStep * this.scrollDy * 16) / 16)));
  int px = originX + (cx * 16);
  int py = originY + (cy * 16);
  // Screen positions are wrapped by one full map size so tiles across the seam still land on
  // screen.
  if (px < 0) {
   px += this.mapWidth * 16;
  }
  if (this.mapWidth * 16 <= px) {
   px -= this.mapWidth * 16;
  }
  if (py < 0) {
   py += this.mapHeight * 16;
  }
  if (this.mapHeight * 16 <= py) {
   py -= this.mapHeight * 16;
  }
  // Tile index picks a 16x16 cell from a sheet 16 cells wide; index 37 is column 5, row 2. Anchor
  // 0x14 is TOP|LEFT.
  graphics.drawRegion(ShopScreen.cachedImages[GameScreen.gameState.layer], 16 * (getTile(wrapX, wrapY) % 16), 16 * (getTile(wrapX, wrapY) / 16), 16, 16, 0, px + 0, py + 0, 0x14);
 }

 private void drawPrompt(Graphics graphics) {
  if (this.isAtPrompt()) {
   this.drawTile(graphics, 153, 147);
  }
 }

 private boolean isAtPrompt() {
  if (GameScreen.gameState.mapId != 0) {
   return false;
  }
  if (!GameScreen.gameState.flags[34]) {
   return false;
  }
  // True only within 8 tiles of tile (153,147) on both axes.
  if (153 >= (this.playerPos[0] - 8)
    && (this.playerPos[0] + 8) >= 153) {
   ;

  } else {
   return false;
  }
  if (147 >= (this.playerPos[1] - 8)
    && (this.playerPos[1] + 8) >= 147) {
   ;

  } else {
   return false;
  }
  return true;
 }

 private boolean isOnWater(int cx, int cy) {
  if (GameScreen.gameState.mapId == 0) {
   if (55 <= getTile(cx, cy)
     && getTile(cx, cy) <= 60) {
    return true;
   }
  }
  return false;
 }

 private void checkLeaveWater(int cx, int cy) {
  if (GameScreen.gameState.vehicle == 1) {
   if (!this.isOnWater(cx, cy)) {
    GameScreen.gameState.vehicle = 0;
   }
  }
 }

 private static void enterWater() {
  if (GameScreen.gameState.vehicle == 0) {
   GameScreen.gameState.vehicle = 1;
  }
 }

 private void drawShip(Graphics graphics) {
  boolean hideShip;
  if (this.canDrawShip()) {
   int offsetX = (Display2.screenWidth - 16 >> 1) - (this.playerPos[0] * 16);
   int offsetY = (Display2.screenHeight >> 1) - (this.playerPos[1] * 16);
   int layer = Display2.frame;
   int frame = GameScreen.gameState.shipPosition[2];
   if (GameScreen.gameState.vehicle != 2) {
    offsetX += (this.scrollStep * this.scrollDx * 16) / 16;
    offsetY += (this.scrollStep * this.scrollDy * 16) / 16;
    layer = 0;
   } else {
    if (this.scrollStep != 0) {
     frame += 4;
    }
   }
   int px = offsetX + (GameScreen.gameState.shipPosition[0] * 16);
   // Ship pixel positions past one screen width, or more than one tile left of it, are shifted
   // by the map width so the sprite appears across the map seam.
   if ((((Display2.screenWidth / 16) * 16) < px)) {
    px -= this.mapWidth * 16;
   } else if ((px < -16)) {
    px += this.mapWidth * 16;
   }
   int py = offsetY + (GameScreen.gameState.shipPosition[1] * 16);
   if ((((Display2.screenHeight / 16) * 16) < py)) {
    py -= this.mapHeight * 16;
   } else if ((py < -16)) {
    py += this.mapHeight * 16;
   }
   // On tile (153,147) the ship is hidden while standing still; drawPrompt draws that tile on
   // top instead.
   hideShip = (GameScreen.gameState.shipPosition[0] == 153)
     && (GameScreen.gameState.shipPosition[1] == 147)
     && (this.scrollStep == 0);
   if (hideShip == false) {
    ShopScreen.cursorSprite.drawFrame(graphics, frame, layer, px + 0, py + 0 - 6);
   }
   // layerCount holds the layer used for this draw.
   this.layerCount = layer;
  }
 }

 private static boolean canDrawShip() {
  if (GameScreen.gameState.mapId != 0) {
   return false;
  }
  if (!GameScreen.gameState.flags[16]) {
   return false;
  }
  return true;
 }

 private static boolean isOnShip(int cx, int cy) {
  if (GameScreen.gameState.mapId != 0) {
   return false;
  }
  if (!GameScreen.gameState.flags[16]) {
   return false;
  }
  if (GameScreen.gameState.shipPosition[0] == cx
    && GameScreen.gameState.shipPosition[1] == cy) {
   // Triggers count only when currentTile is in 5..9 or 55..59 and the given tile matches shipPosition.
   if ((5 <= GameScreen.gameState.currentTile
     && GameScreen.gameState.currentTile <= 9)
     || (55 <= GameScreen.gameState.currentTile
     && GameScreen.gameState.currentTile <= 59)) {
    return true;
   }
  } else {
   return false;
  }
  return false;
 }

 private void stepOntoShip() {
  if (GameScreen.gameState.vehicle == 0) {
   // Position becomes an alias of shipPosition, so later moves write straight into that array.
   this.playerPos = GameScreen.gameState.shipPosition;
   GameScreen.gameState.vehicle = 2;
   this.tickMusic();
  } else {
   GameScreen.gameState.position[0] = this.playerPos[0];
   GameScreen.gameState.position[1] = this.playerPos[1];
   GameScreen.gameState.position[2] = this.playerPos[2];
  }
 }

 private void checkLeaveShip(int cx, int cy) {
  if (GameScreen.gameState.mapId != 0) {
   return;
  }
  if (GameScreen.gameState.vehicle == 2) {
   if ((5 <= getTile(cx, cy)
     && getTile(cx, cy) <= 9)
     || (GameScreen.gameState.flags[43]
     && getTile(cx, cy) == 57)) {
    GameScreen.gameState.position[0] = GameScreen.gameState.shipPosition[0];
    GameScreen.gameState.position[1] = GameScreen.gameState.shipPosition[1];
    GameScreen.gameState.position[2] = GameScreen.gameState.shipPosition[2];
    // Position is copied from shipPosition into position and then aliased to position.
    this.playerPos = GameScreen.gameState.position;
    GameScreen.gameState.vehicle = 0;
    this.tickMusic();
   }
  } else {
   return;
  }
 }

 private void drawAirship(Graphics graphics) {
  if (!this.isLanded()) {
   return;
  }
  int offsetX = (Display2.screenWidth - 16 >> 1) - (this.playerPos[0] * 16);
  int offsetY = (Display2.screenHeight >> 1) - (this.playerPos[1] * 16);
  if (GameScreen.gameState.vehicle != 3) {
   offsetX += (this.scrollStep * this.scrollDx * 16) / 16;
   offsetY += (this.scrollStep * this.scrollDy * 16) / 16;
  }
  int px = offsetX + (GameScreen.gameState.airshipPosition[0] * 16);

  if (((Display2.screenWidth / 16) * 16) < px) {
   px -= this.mapWidth * 16;
  } else if (px < -16) {
   px += this.mapWidth * 16;
  }
  int py = offsetY + (GameScreen.gameState.airshipPosition[1] * 16);
  if (((Display2.screenHeight / 16) * 16) < py) {
   py -= this.mapHeight * 16;
  } else if (py < -16) {
   py += this.mapHeight * 16;
  }
  if (this.transitionState == 0) {
   ShopScreen.effectSprite.drawFrame(graphics, GameScreen.gameState.airshipPosition[2], this.transitionFrame, px + 0, py + 0);
  } else {
   ShopScreen.effectSprite.drawFrame(graphics, this.transitionState, this.transitionFrame, px + 0, py + 0);
  }
  this.transitionFrame++;
 }

 private int getLayerAt(int cx, int cy) {
  // When hasUpperLayer is set and the player stands on tile 13 or 14, the layer is 1 regardless of the
  // target.
  if (ShopScreen.hasUpperLayer && (getTile(this.playerPos[0], this.playerPos[1]) == 13 || getTile(this.playerPos[0], this.playerPos[1]) == 14)) {
   return 1;
  }
  if (ShopScreen.tilesetId == 0) {
   return 0;
  }
  if (ShopScreen.tilesetId == 1) {
   return 0;
  }
  if (ShopScreen.tilesetId == 6 && getTile(cx, cy) == 31) {
   return 0;
  }
  if (ShopScreen.tilesetId == 4 && getTile(cx, cy) == 63) {
   return 0;
  }
  // Otherwise tiles below 14 give layer 0 and all others layer 1.
  if (getTile(cx, cy) < 14) {
   return 0;
  } else {
   return 1;
  }
 }

 private boolean checkFishingSpot() {
  if (28 <= GameScreen.gameState.mapId && GameScreen.gameState.mapId <= 33) {
   if (getTile(this.playerPos[0], this.playerPos[1]) == 4) {
    this.colorChoice = 1;
    return true;
   }
  }
  if (39 <= GameScreen.gameState.mapId && GameScreen.gameState.mapId <= 43) {
   if (4 == getTile(this.playerPos[0], this.playerPos[1])) {
    this.colorChoice = 4;
    return true;
   }
  }
  return false;
 }

 private boolean checkFacingInteract() {
  if (this.eventState == 7) {
   if (this.battleGroup == 122
     || this.battleGroup == 121
     || this.battleGroup == 120
     || this.battleGroup == 119) {
    int x = this.playerPos[0];
    int y = this.playerPos[1];
    // Direction 0 faces down (y+1), 2 up, 1 left, 3 right.
    if (this.playerPos[2] == 0) {
     y++;
    }
    if (this.playerPos[2] == 2) {
     y--;
    }
    if (this.playerPos[2] == 1) {
     x--;
    }
    if (this.playerPos[2] == 3) {
     x++;
    }
    if (this.isInteractable(x, y)) {
     return true;
    }
   }
  }
  return false;
 }

 private boolean isInteractable(int cx, int cy) {
  int entityIndex;
  if ((entityIndex = this.npcAt(cx, cy)) != -1) {
   if (this.npcType[entityIndex] == 27) {
    return true;
   }
  }
  return false;
 }

 private boolean runEffectStart() {
  switch (this.effectStep) {
   case 0:
    this.npcBubbleSprite = GameScreen.loadSpecialSprite(26);
    this.effectFrame = 0;
    this.effectVisible = true;
    this.effectStep = 1;
    break;
   case 1:
    this.effectFrame++;
    // Ends on the seventh call after setup; the bubble uses frames 0..3 then holds frame 4.
    if (6 < this.effectFrame) {
     return true;
    }
    break;
  }
  return false;
 }

 private void drawBubble(Graphics graphics) {
  // Only entity 0 is ever drawn as a bubble, and only when it is active and of type 27.
  if (this.npcStates.length == 0) {
   return;
  }
  if (this.effectVisible == false) {
   return;
  }
  if (this.npcBubbleSprite != null) {
   if (this.npcStates[0] != 0) {
    if (this.npcType[0] == 27) {
     switch (GameScreen.gameState.mapId) {
      case 33:
       this.npcBubbleSprite.palette = 1;
       break;
      case 10:
       this.npcBubbleSprite.palette = 3;
       break;
      case 5:
       this.npcBubbleSprite.palette = 2;
       break;
      case 63:
       this.npcBubbleSprite.palette = 0;
       break;
      default:
       this.npcBubbleSprite.palette = -1;
       break;
     }
     int originX = 0;
     int originY = 0;
     int offsetX = originX + (Display2.screenWidth - 16 >> 1) - (this.playerPos[0] * 16) - ((this.scrollStep * this.scrollDx * 16) / 16);
     int offsetY = originY + (Display2.screenHeight >> 1) - (this.playerPos[1] * 16) - ((this.scrollStep * this.scrollDy * 16) / 16);
     if (this.effectFrame < 4) {
      this.npcBubbleSprite.drawFrame(graphics, 3, this.effectFrame, 8 + offsetX + (this.npcX[0] * 16), 8 + offsetY + (this.npcY[0] * 16));
     } else {
      this.npcBubbleSprite.drawFrame(graphics, 3, 4, 8 + offsetX + (this.npcX[0] * 16), 8 + offsetY + (this.npcY[0] * 16));
     }
     // The color is reset after drawing so other users of the sprite are not tinted.
     this.npcBubbleSprite.palette = -1;
    }
   }
  }
 }

 private boolean runFadeOut() {
  switch (this.scriptStep) {
   case 0:
    if (this.requestScene(4)) {
     GameScreen.loadMapSprite(14);
     scriptStep = 1;
    }
    break;
   case 1:
    if (!this.isSceneBusy()) {
     scriptStep = 2;
     return true;
    }
    break;
  }
  return false;
 }

 private boolean runFadeIn() {
  switch (this.scriptStep) {
   case 0:
    if (this.requestScene(5)) {
     GameScreen.loadMapSprite(14);
     scriptStep = 1;
    }
    break;
   case 1:
    if (!this.isSceneBusy()) {
     scriptStep = 2;
     return true;
    }
    break;
  }
  return false;
 }

 private void computeBubblePos() {
  int bubbleYValue;
  if (this.doorX == 0 && this.doorY == 0) {
   this.bubbleX = 0 + (Display2.screenWidth - 16 >> 1) + 8;
   bubbleYValue = 0 + (Display2.screenHeight >> 1) + 8;
  } else if (this.doorX == ((1 << 8) - 1)
    && ((this.doorY) == ((1 << 8) - 1))) {
   this.bubbleX = 0 + (Display2.screenWidth - 16 >> 1) + 8 + 16;
   bubbleYValue = 0 + (Display2.screenHeight >> 1) + 8 - 32;
  } else {
   this.bubbleX = 0 + (Display2.screenWidth - 16 >> 1) + 8 + ((this.doorX - this.playerPos[0]) * 16);
   bubbleYValue = 0 + (Display2.screenHeight >> 1) + 8
     + ((this.doorY - this.playerPos[1]) * 16);
  }
  this.bubbleY = bubbleYValue;
  if ((GameScreen.gameState.vehicle == 3)) {
   // In state 3 the bubble is raised 40 pixels.
   this.bubbleY -= 40;
  }
 }

 private boolean runDoorTransition() {
  switch (this.scriptStep) {
   case 0:
    if (this.requestScene(7)) {
     this.mapSpriteId = this.readUnsignedByte();
     this.animFrames = this.readUnsignedByte();
     this.doorX = this.readUnsignedByte();
     this.doorY = this.readUnsignedByte();
     this.computeBubblePos();
     GameScreen.loadMapSprite(this.mapSpriteId);
     scriptStep = 1;
    }

    break;
   case 1:
    if (!this.isSceneBusy()) {
     scriptStep = 2;
     return true;
    }
    break;
  }
  return false;
 }

 private boolean runSavePoint() {
  switch (this.scriptStep) {
   case 0:
    if (this.requestScene(6)) {
     scriptStep = 1;
    }
    break;
   case 1:
    if (!this.isSceneBusy()) {
     scriptStep = 2;
     return true;
    }
    break;
  }
  return false;
 }

 private boolean runActionScene() {
  switch (this.scriptStep) {
   case 0:
    // The three arguments are read before the scene request, so they are consumed even if the
    // request is refused and the step retries next frame.
    this.colorChoice = GameScreen.packColor(this.readUnsignedByte(), this.readUnsignedByte(), this.readUnsignedByte());
    if (this.requestScene(1)) {
     scriptStep = 1;
    }
    break;
   case 1:
    if (!this.isSceneBusy()) {
     scriptStep = 2;
     return true;
    }
    break;
  }
  return false;
 }

 // Scenes 1 and 8 may be replaced by themselves or by scenes 2 and 3; any scene may start from 0.
 private boolean requestScene(int scene) {
  switch (this.sceneState) {
   case 0:
    this.sceneState = scene;
    this.animPhase = PHASE_INIT;
    return true;
   case 1:
    if (scene == 1
      || scene == 3
      || scene == 2) {
     this.sceneState = scene;
     this.animPhase = PHASE_INIT;
     return true;
    } else {
     return false;
    }
   case 8:
    if ((scene == 8)
      || scene == 3
      || scene == 2) {
     this.sceneState = scene;
     this.animPhase = PHASE_INIT;
     return true;
    } else {
     return false;
    }
  }
  return false;
 }

 private boolean isSceneBusy() {
  if ((this.sceneState != 0)
    && (this.sceneState != 1)
    && (this.sceneState != 8)) {
   return true;
  }
  return false;
 }

 private boolean isScene(int scene) {
  if (this.sceneState == scene) {
   return true;
  }
  return false;
 }

 private void updateScene() {
  boolean done = false;
  boolean stepDone;
  switch (this.sceneState) {
   case 0:
    return;
   case 1:
    stepDone = this.advancePhase();
    done = stepDone;
    break;
   case 2:
    stepDone = this.updateCloseBars();
    done = stepDone;
    break;
   case 3:
    stepDone = this.updateOpenBars();
    done = stepDone;
    break;
   case 4:
    stepDone = this.runMenuOpen();
    done = stepDone;
    break;
   case 5:
    stepDone = this.updateIntro();
    done = stepDone;
    break;
   case 6:
    stepDone = this.updateDelay();
    done = stepDone;
    break;
   case 7:
    stepDone = this.updateAnim();
    done = stepDone;
    break;
   case 8:
    stepDone = this.updateColorChoice();
    done = stepDone;
    break;
   default:
    break;
  }
  // A finished scene always returns to 0, allowing the next request.
  if (done) {
   this.sceneState = 0;
  }
 }

 private void drawSceneOne(Graphics graphics) {
  switch (this.sceneState) {
   case 1:
    this.paintColorFill(graphics);
    break;
   default:
    break;
  }
 }

 private void drawScene(Graphics graphics) {
  switch (this.sceneState) {
   case 2:
    this.paintCloseBars(graphics);
    return;
   case 3:
    this.paintOpeningBars(graphics);
    return;
   case 4:
    this.drawMenu(graphics);
    return;
   case 5:
    this.paintIntro(graphics);
    return;
   case 7:
    this.paintAnim(graphics);
    break;
   default:
    break;
  }
 }

 private boolean runMenuOpen() {
  switch (this.animPhase) {
   case PHASE_INIT:
    GameScreen.setHints(-1, -1);
    this.animIndex = 0;
    this.animPhase = PHASE_WAITING;
    break;
   case PHASE_WAITING:
    this.animPhase = PHASE_ANIMATING;
    break;
   case PHASE_ANIMATING:
    // After more than ten cells, playerVisible is cleared, but the scan continues until a visible cell is
    // found.
    if (10 < this.animIndex) {
     this.playerVisible = false;
    }
    if (GameScreen.mapSprite.isFinished(0, this.animIndex)) {
     return true;
    } else {
     this.animIndex++;
    }
    break;
  }
  return false;
 }

 private void drawMenu(Graphics graphics) {
  switch (this.animPhase) {
   case PHASE_INIT:
    return;
   case PHASE_WAITING:
    return;
   case PHASE_ANIMATING:
    GameScreen.mapSprite.drawFrame(graphics, 0, this.animIndex, 0 + (Display2.screenWidth - 16 >> 1) + 8, 0 + (Display2.screenHeight >> 1) + 8);
    break;
  }
 }

    /**
     * Phases shared by the staged animations.
     */
    private final static int PHASE_INIT = 0;

    private final static int PHASE_WAITING = 1;

    private final static int PHASE_ANIMATING = 2;

    private static void loadSprites() {
        ResourceReader.open("c", 28, cPackOffsets);
        vehicleSprite = loadSprite(65, 22, 23, 0);
        cursorSprite = loadSprite(66, 24, 25, 0);
        effectSprite = loadSprite(67, 26, 27, 0);
        classSprite = loadSprite(29, 16, 17, 0);
        frameSprite = loadSprite(28, 2, 3);
        ResourceReader.close();
        ResourceReader.open("ch", 48, chPackOffsets);
        for (int i = 0; i < 4; i++) {
            System.gc();
            // Each of the four slots gets sprite index 4 + i, with its frame pair chosen by
            // jobId. For size 1 this is frames 6 and 7.
            final short size = gameState.members[i].jobId;
            gameState.members[i].fieldSpriteIndex = 4 + i;
            loadSprite(gameState.members[i].fieldSpriteIndex, 2 + size * 4, 3 + size * 4);
        }
        // shadowSprite and loadingSprite both alias slot 0's sheet; releaseSprites clears them together
        // with the sprite indexes.
        shadowSprite = spriteCache[gameState.members[0].fieldSpriteIndex];
        loadingSprite = shadowSprite;
        ResourceReader.close();
    }

    private static void releaseSprites() {
        vehicleSprite = null;
        cursorSprite = null;
        effectSprite = null;
        classSprite = null;
        frameSprite = null;
        releaseSprite(65);
        releaseSprite(66);
        releaseSprite(67);
        releaseSprite(29);
        releaseSprite(28);
        shadowSprite = null;
        loadingSprite = null;
        for (int i = 0; i < 4; i++) {
            releaseSprite(4 + i);
        }
    }

    /**
     * The two off-screen buffers are 256 by 112 and 256 by 96. cachedTilesetId -1 marks that nothing has
     * been drawn into them yet.
     */
    private static void createImages() {
        cachedImages[0] = Image.createImage(256, 112);
        cachedImages[1] = Image.createImage(256, 96);
        cachedTilesetId = -1;
        // The tile cache behind the field view; nothing else creates it.
        createCache();
    }

    private boolean updateLoad() {
        boolean finished = false;
        // Loading runs as one step per call, and loadStep counts calls, so real work happens only
        // on every third call: 0, 3, 6, 9, 12 and 15. It returns true once on call 15. The order
        // matters: the level menu needs the level, which needs the level data.
        switch (loadStep) {
            case 0:
                frame = 0;
                loadSprites();
                for (int i = 0; i < savedSelections.length; i++) {
                    savedSelections[i] = 0;
                }
                break;
            case 3:
                battleScene = new BattleScene();
                break;
            case 6:
                loadLevelData();
                break;
            case 9:
                setLevel(gameState.mapId, true);
                break;
            case 12:
                enterLevelMenu();
                break;
            case 15:
                finished = true;
                loadingSprite = null;
                break;
        }
        loadStep++;
        return finished;
    }

    public static int lowerPalette, upperPalette, defaultTerrain;

    public static int fallbackTile;

    public int spriteCount;

    public int extraCounter;

    public boolean extraFlag = false;

    public boolean levelShown;

    private void enterLevelMenu() {
        Display2.openTextBank(12);
        Display2.openTextBank(3);
        Display2.openTextBank(4);
        placeStartPosition();
        // Wrapping is enabled on modes 0, 17 and 62, and the second flag only on modes 0 and 62.
        setWrap(gameState.mapId == 0 || gameState.mapId == 17 || gameState.mapId == 62, gameState.mapId == 0 || gameState.mapId == 62);
        stopSounds(0);
        inputLocked = false;
        loaded = false;
        beginTransition();
        markCacheStale();
        levelShown = true;
    }

    public int frame = 0;

    private boolean updateIntro() {
        switch (animPhase) {
            case PHASE_INIT:
                setHints(-1, -1);
                animIndex = 0;
                animPhase = PHASE_WAITING;
                break;
            case PHASE_WAITING:
                animPhase = PHASE_ANIMATING;
                break;
            case PHASE_ANIMATING:
                // The last drawn index is limited only by isFinished; past index 23, playerVisible is
                // cleared on every tick.
                if (23 < animIndex) {
                    playerVisible = false;
                }
                if (mapSprite.isFinished(1, animIndex)) {
                    return true;
                }
                animIndex++;
                break;
        }
        return false;
    }

    private void paintIntro(Graphics graphics) {
        switch (animPhase) {
            case PHASE_INIT:
                return;
            case PHASE_WAITING:
                return;
            case PHASE_ANIMATING:
                mapSprite.drawFrame(graphics, 1, animIndex, 0 + (Display2.screenWidth - 16 >> 1) + 8, 0 + (Display2.screenHeight >> 1) + 8);
                break;
            default:
                break;
        }
    }

    private boolean updateAnim() {
        switch (animPhase) {
            case PHASE_INIT:
                animIndex = 0;
                animPhase = PHASE_WAITING;
                break;
            case PHASE_WAITING:
                animPhase = PHASE_ANIMATING;
                break;
            case PHASE_ANIMATING:
                animIndex++;
                if (mapSprite.isFinished(animFrames, animIndex)) {
                    return true;
                }
                break;
        }
        return false;
    }

    private void paintAnim(Graphics graphics) {
        switch (animPhase) {
            case PHASE_INIT:
                return;
            case PHASE_WAITING:
                return;
            case PHASE_ANIMATING:
                mapSprite.drawFrame(graphics, animFrames, animIndex, bubbleX, bubbleY);
                break;
            default:
                break;
        }
    }

    private boolean advancePhase() {
        switch (animPhase) {
            case PHASE_INIT:
                animPhase = PHASE_WAITING;
                break;
            case PHASE_WAITING:
                animPhase = PHASE_ANIMATING;
                break;
            case PHASE_ANIMATING:
                return true;
        }
        return false;
    }

    private void paintColorFill(Graphics graphics) {
        switch (animPhase) {
            case PHASE_INIT:
                return;
            case PHASE_WAITING:
                graphics.setColor(colorChoice);
                graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                break;
            default:
                break;
        }
    }

    protected boolean loaded = false;

    public boolean barsShown = false;

    public int barHeight;

    public int pendingA;

    public int pendingB;

    private boolean updateColorChoice() {
        switch (animPhase) {
            case PHASE_INIT:
                animPhase = PHASE_WAITING;
                // Choices 1 and 2 swap, 4 becomes 3, and any other value is kept. The result
                // becomes slot 0's pending color.
                if (colorChoice == 1) {
                    colorChoice = 2;
                } else if (colorChoice == 2) {
                    colorChoice = 1;
                } else if (colorChoice == 4) {
                    colorChoice = 3;
                }
                spriteCache[gameState.members[0].fieldSpriteIndex].palette = colorChoice;
                break;
            case PHASE_WAITING:
                // All eight slot sheets, for both fieldSpriteIndex and spriteIndex, are reset to -1, so a
                // pending color lasts for a single phase.
                resetTileIndices();
                animPhase = PHASE_ANIMATING;
                break;
            case PHASE_ANIMATING:
                return true;
        }
        return false;
    }

    private boolean updateCloseBars() {
        switch (animPhase) {
            case PHASE_INIT:
                setHints(-1, -1);
                // Rounding up makes the two bars cover an odd-height screen. Each tick shrinks
                // them by 8 pixels; once they would go negative they are clamped to 0 and the
                // method returns true.
                barHeight = (Display2.screenHeight + 1) / 2;
                animPhase = PHASE_WAITING;
                break;
            case PHASE_WAITING:
                animPhase = PHASE_ANIMATING;
                break;
            case PHASE_ANIMATING:
                barHeight -= 8;
                if (barHeight < 0) {
                    barHeight = 0;
                    // The hint is set only when there is no record data.
                    if (!hasRecordData()) {
                        setHints(-1, 154);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    private void paintCloseBars(Graphics graphics) {
        switch (animPhase) {
            case PHASE_INIT:
            case PHASE_WAITING:
            case PHASE_ANIMATING:
                graphics.setColor(packColor(0, 0, 0));
                graphics.fillRect(0, 0, Display2.screenWidth, barHeight);
                graphics.fillRect(0, Display2.screenHeight - barHeight, Display2.screenWidth, barHeight);
                break;
            default:
                break;
        }
    }

    private boolean updateOpenBars() {
        switch (animPhase) {
            case PHASE_INIT:
                barHeight = Display2.screenHeight / 2;
                openBarHeight = 0;
                animPhase = PHASE_WAITING;
                break;
            case PHASE_WAITING:
                animPhase = PHASE_ANIMATING;
                break;
            case PHASE_ANIMATING:
                openBarHeight += 7;
                // Bars grow by 7 pixels per tick until they pass half the screen height, at which
                // point animFrame becomes 2.
                if (Display2.screenHeight / 2 < openBarHeight) {
                    animFrame = 2;
                    return true;
                }
                break;
        }
        return false;
    }

    private void paintOpeningBars(Graphics graphics) {
        switch (animPhase) {
            case PHASE_INIT:
            case PHASE_WAITING:
            case PHASE_ANIMATING:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display2.screenWidth, openBarHeight);
                graphics.fillRect(0, Display2.screenHeight - openBarHeight, Display2.screenWidth, openBarHeight);
                break;
            default:
                break;
        }
    }

    private boolean updateDelay() {
        switch (animPhase) {
            case PHASE_INIT:
                bobOffset = 4;
                animPhase = PHASE_WAITING;
                break;
            case PHASE_WAITING:
                bobOffset += 4;
                // bobOffset goes 4, 8, 12, 16, 20, so the waiting phase lasts five ticks. The
                // final phase then blocks the calling thread for one second.
                if (16 < bobOffset) {
                    animPhase = PHASE_ANIMATING;
                    playerVisible = false;
                }
                break;
            case PHASE_ANIMATING:
                try {
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                }
                return true;
        }
        return false;
    }

    public int mapStep;

    public SpriteSheet2 currentMap;

    public boolean firstRun;

    public boolean resumed;

    public int busyState;

    boolean restoredPos;

    public int savedLayer;

    boolean wasRestored;

    public int difficulty = 4;

    public int openBarHeight;

    public boolean hasLog;

    // Tile 15 of a local map's tileset is the damage floor.
    private boolean isOnHazardTile() {
        return GameScreen.gameState.mapId != 0 && getTile(playerPos[0], playerPos[1]) == 15;
    }

    private boolean isPlayerBusy() {
        if (busyState != 0) {
            return true;
        }
        return false;
    }

    private void beginTransition() {
        busyState = 1;
    }

    private void placeStartPosition() {
        // A restored save keeps savedLayer; otherwise layer is the layer of the start cell.
        gameState.layer = (short) (restoredPos
                ? savedLayer : getLayerAt(playerPos[0], playerPos[1]));
        nextX = pathTargetX = playerPos[0];
        nextY = pathTargetY = playerPos[1];
        // Outside level 0, a tile 13 under the start cell becomes 14.
        if (gameState.mapId != 0 && getTile(playerPos[0], playerPos[1]) == 13) {
            setTile(playerPos[0], playerPos[1], 14);
        }
        if (gameState.mapId != 0) {
            gameState.vehicle = 0;
        } else if (isOnWater(playerPos[0], playerPos[1])) {
            enterWater();
        }
        initSortOrder();
        // This gives holdTimer a value from -2 to -5, provided randomBelow(4) returns 0 to 3.
        holdTimer = -2 - randomBelow(4);
        playerVisible = true;
    }

    private void setLevel(int level, boolean z) {
        // Exactly one of the groups 5 to 11 stays acquired: the one for the level's tens digit.
        // For level 53 this is group 10, and the rest are released.
        for (int i = 0; i <= 6; i++) {
            if (level / 10 == i) {
                Display2.openTextBank(5 + i);
            } else {
                Display2.closeTextBank(5 + i);
            }
        }

        gameState.mapId = (short) level;
        mapSprite = null;
        releaseItemSprites();

        if (level == 0) {
            // On the level 0 map, the start position array depends on vehicle: 2 selects shipPosition,
            // 3 selects airshipPosition, and anything else selects position.
            playerPos = gameState.vehicle == 2 ? gameState.shipPosition : (gameState.vehicle == 3 ? gameState.airshipPosition : gameState.position);
            mapIndex = 55;
            if (gameState.flags[43]) {
                mapIndex += 6;
            }
            loadMapData();
        } else {
            playerPos = gameState.previousPosition;
            mapIndex = 32;
            loadLevel(level);
            if (hasUpperLayer && z && getTile(playerPos[0], playerPos[1]) == 13) {
                setTile(playerPos[0], playerPos[1], 14);
            }
        }
        buildCache();
    }

    private void loadMapData() {
        tilesetId = 0;
        upperPalette = 0;
        lowerPalette = 0;
        defaultTerrain = 0;
        npcCount = 0;
        npcStates = new int[0];
        npcIds = new int[0];
        npcScriptIndex = new int[0];

        npcX = new int[0];
        npcY = new int[0];
        npcHomeX = new int[0];
        npcHomeY = new int[0];
        npcFacing = new int[0];
        npcFlags = new int[0];
        npcType = new int[0];
        npcAnimRate = new int[0];
        npcIdleAnim = new int[0];
        npcAnimTimer = new int[0];
        npcFrame = new int[0];
        npcVariant = new int[0];
        npcSpeed = new int[0];
        npcStepSize = new int[0];
        npcStep = new int[0];
        npcNextMoveTime = new long[0];
        npcDx = new int[0];
        npcDy = new int[0];
        npcPrevX = new int[0];
        npcPrevY = new int[0];
        npcNextX = new int[0];
        npcNextY = new int[0];
        npcCooldown = new int[0];
        npcUpperLayer = new boolean[0];

        // level 0 map
        ResourceReader.open("m", 69, mPackOffsets);
        ResourceReader.seekResource(0);
        ResourceReader.readUnsignedByte();
        ResourceReader.readUnsignedByte();
        ResourceReader.readUnsignedByte();
        ResourceReader.readUnsignedByte();
        ResourceReader.readUnsignedByte();

        int row = 0;
        int col = 0;
        // The outer count is stored as mapWidth and each row's own count overwrites mapHeight, so
        // after the loop mapHeight holds only the last row's length; rows are assumed to share one
        // length.
        int rows = ResourceReader.readUnsignedShortBig();
        mapWidth = rows;
        for (row = 0; row < rows; row++) {
            int cols = ResourceReader.readUnsignedShortBig();
            mapHeight = cols;
            for (col = 0; col < cols; col++) {
                short code = ResourceReader.readUnsignedByte();
                // Run-length encoding: a set high bit starts a run of one tile value.
                if (code >= 128) {
                    int value = code & 0x7f;
                    int count = ResourceReader.readUnsignedByte();
                    while (true) {
                        setTile(row, col, value);
                        if (count <= 1) {
                            break;
                        }
                        count--;
                        col++;
                    }
                } else {
                    setTile(row, col, code);
                }
            }
        }
        int itemTotal = ResourceReader.readIntBig();
        eventX = new int[itemTotal];
        eventY = new int[itemTotal];
        eventTypes = new byte[itemTotal];
        for (int i = 0; i < itemTotal; i++) {
            eventX[i] = ResourceReader.readUnsignedByte();
            eventY[i] = ResourceReader.readUnsignedByte();
            eventTypes[i] = (byte) (ResourceReader.readUnsignedByte() + 1);
        }
        ResourceReader.readIntBig();

        int frameTotal = ResourceReader.readUnsignedShortBig();
        npcScripts = new byte[frameTotal][0];

        for (int i = 0; i < frameTotal; i++) {
            int frameLength = ResourceReader.readUnsignedShortBig();
            npcScripts[i] = ResourceReader.readBytes(frameLength);
        }
        ResourceReader.close();
        // When flag 34 is set, the tile at (153, 147) is overridden after decoding, so the map
        // must be at least that large.
        if (gameState.flags[34]) {
            setTile(153, 147, 103);
        }
    }

    private void loadLevel(int level) {
        ResourceReader.open("m", 69, mPackOffsets);
        ResourceReader.seekResource(0 + level);
        tilesetId = ResourceReader.readUnsignedByte();
        lowerPalette = ResourceReader.readUnsignedByte();
        upperPalette = ResourceReader.readUnsignedByte();
        defaultTerrain = ResourceReader.readUnsignedByte();

        fallbackTile = ResourceReader.readByte();
        int cols = 0;
        int rows = ResourceReader.readUnsignedShortBig();
        // Levels 62 and 17 keep their stored width; every other level gets 24 extra columns of
        // border beyond the stored rows. For 40 stored rows, mapWidth is 64.
        mapWidth = (level == 62 || level == 17 ? rows : rows + 24);
        for (int row = 0; row < rows; row++) {
            cols = ResourceReader.readUnsignedShortBig();
            // Only level 62 keeps its stored height; level 17 still gets 24 extra. For 30 stored
            // columns, mapHeight is 54.
            mapHeight = (level == 62 ? cols : cols + 24);

            // The whole padded area is cleared to 0 once, before any row is decoded, so that the
            // later pass can tell unwritten cells from decoded ones.
            if (row == 0) {
                for (int i = 0; i < mapWidth; i++) {
                    for (int j = 0; j < mapHeight; j++) {
                        setTile(i, j, 0);
                    }
                }
            }
            for (int col = 0; col < cols; col++) {
                short code = ResourceReader.readUnsignedByte();
                if (code >= 128) {
                    int value = code & 0x7f;
                    int count = ResourceReader.readUnsignedByte();
                    while (true) {
                        setTile(row, col, value);
                        if (count <= 1) {
                            break;
                        }
                        count--;
                        col++;
                    }
                } else {
                    setTile(row, col, code);
                }
            }
        }
        // This loop only sets mapHeight again to cols + 24, using the last row's column count; it
        // does not touch tiles.
        if (level != 62 && level != 17) {
            for (int i = rows; i < rows + 24; i++) {
                mapHeight = cols + 24;
            }
        }

        // Every cell still 0 after decoding, including the padded border, takes the level's
        // default tile from defaultTiles, so defaultTiles must have an entry for every level
        // number passed in.
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (getTile(i, j) == 0) {
                    setTile(i, j, defaultTiles[level]);
                }
            }
        }
        // maxKind tracks the largest item kind read. Kinds are stored one above the file byte, so
        // it is at least 1 whenever any item exists.
        int maxKind, i, itemTotal = ResourceReader.readIntBig();
        for (maxKind = 0, eventX = new int[itemTotal], eventY = new int[itemTotal], eventTypes = new byte[itemTotal], i = 0;
             i < itemTotal;
             i++) {
            eventX[i] = ResourceReader.readUnsignedByte();
            eventY[i] = ResourceReader.readUnsignedByte();
            eventTypes[i] = (byte) (ResourceReader.readUnsignedByte() + 1);
            if (maxKind < eventTypes[i]) {
                maxKind = eventTypes[i];
            }
        }

        int objectTotal = ResourceReader.readIntBig();
        npcCount = objectTotal;
        npcIds = new int[objectTotal];
        npcStates = new int[objectTotal];
        npcX = new int[objectTotal];
        npcY = new int[objectTotal];
        npcHomeX = new int[objectTotal];
        npcHomeY = new int[objectTotal];
        npcScriptIndex = new int[objectTotal];
        npcFacing = new int[objectTotal];
        npcFlags = new int[objectTotal];
        npcType = new int[objectTotal];
        npcVariant = new int[objectTotal];
        npcSpeed = new int[objectTotal];
        npcStepSize = new int[objectTotal];
        npcAnimTimer = new int[objectTotal];
        npcUpperLayer = new boolean[objectTotal];
        npcFacing = new int[objectTotal];
        npcFlags = new int[objectTotal];
        npcAnimRate = new int[objectTotal];
        npcIdleAnim = new int[objectTotal];
        npcAnimTimer = new int[objectTotal];
        npcFrame = new int[objectTotal];
        npcDx = new int[objectTotal];
        npcDy = new int[objectTotal];
        npcPrevX = new int[objectTotal];
        npcPrevY = new int[objectTotal];
        npcNextX = new int[objectTotal];
        npcNextY = new int[objectTotal];
        npcCooldown = new int[objectTotal];
        npcStep = new int[objectTotal];
        npcNextMoveTime = new long[objectTotal];
        for (i = 0; i < objectTotal; i++) {
            npcIds[i] = i;
            npcStates[i] = 100;
            npcPrevX[i] = npcX[i] = ResourceReader.readUnsignedByte();
            npcPrevY[i] = npcY[i] = ResourceReader.readUnsignedByte();
            npcHomeX[i] = npcX[i];
            npcHomeY[i] = npcY[i];
            // Timers start above every item kind: a file byte of 3 with maxKind 5 gives 3 + 5 + 1
            // = 9.
            npcScriptIndex[i] = ResourceReader.readUnsignedByte() + maxKind + 1;
            npcFlags[i] = npcFacing[i] = ResourceReader.readUnsignedByte();
            npcType[i] = ResourceReader.readByte();
            npcVariant[i] = ResourceReader.readUnsignedByte(); // indicate variance for same obj
            npcSpeed[i] = ResourceReader.readUnsignedByte();
            npcUpperLayer[i] = ResourceReader.readUnsignedByte() != 0;
            // Type 9 always gets speed 2, whatever the file says; this is set before size and solidity,
            // which read npcSpeed.
            switch (npcType[i]) {
                case 9:
                    npcSpeed[i] = 2;
                    break;
            }
            // Size defaults to 3. Several types shrink only when speed 0, and level 18 enlarges
            // type 27.
            npcAnimRate[i] = 3;
            switch (npcType[i]) {
                case 1:
                case 2:
                case 3:
                case 12:
                case 16:
                case 17:
                case 26:
                    if (npcSpeed[i] == 0) {
                        npcAnimRate[i] = 1;
                    }
                    break;
                case 4:
                case 6:
                case 11:
                case 13:
                    if (npcSpeed[i] == 0) {
                        npcAnimRate[i] = 2;
                    }
                    break;
                case 28:
                case 9:
                    npcAnimRate[i] = 5;
                    break;
                case 25:
                case 23:
                case 21:
                    npcAnimRate[i] = 1;
                    break;
                case 20:
                    npcAnimRate[i] = 2;
                    break;
                case 24:
                    npcAnimRate[i] = 3;
                    break;
                case 27:
                    if (level == 18) {
                        npcAnimRate[i] = 5;
                    }
                    break;
                default:
                    break;
            }

            // Solidity defaults to 0. Some types are solid only at speed 0; the second group is
            // always solid.
            npcIdleAnim[i] = 0;
            switch (npcType[i]) {
                case 1:
                case 12:
                case 21:
                case 23:
                case 26:
                case 4:
                case 11:
                case 6:
                case 13:
                case 16:
                case 17:
                    if (npcSpeed[i] == 0) {
                        npcIdleAnim[i] = 1;
                    }
                    break;
                case 24:
                case 27:
                case 28:
                case 18:
                case 9:
                case 20:
                case 10:
                case 25:
                case 15:
                    npcIdleAnim[i] = 1;
                    break;
            }

            // randomBelow(1) is assumed to yield only 0, which leaves every phase at 0.
            npcFrame[i] = randomBelow(1);
            // The spread of the random offset depends on size: up to 20 for size 1, 10 for size 2,
            // and 5 otherwise.
            switch (npcAnimRate[i]) {
                case 1:
                    npcAnimTimer[i] = randomBelow(20);
                    break;
                case 2:
                    npcAnimTimer[i] = randomBelow(10);
                    break;
                default:
                    npcAnimTimer[i] = randomBelow(5);
                    break;
            }
        }

        // For levels 6 and 53, objects 0, 1 and 2 must exist, or these copies throw. They pair
        // objects so that they share phase or offset.
        switch (level) {
            case 6:
                npcFrame[0] = npcFrame[1];
                npcAnimTimer[0] = npcAnimTimer[1];
                break;
            case 53:
                npcFrame[0] = npcFrame[1];
                npcAnimTimer[1] = npcAnimTimer[2];
                break;
        }

        npcScripts = readByteTable();
        ResourceReader.close();
        refreshTiles();
        mapSprite = null;
        releaseItemSprites();
        ResourceReader.open("np", 58, npPackOffsets);
        // There is one slot per object type, 0 to 28. Each type's sheet is loaded once, from
        // resource 30 + type with frame pair (2t, 2t+1). The variant is taken from the first
        // object of that type. A type of -1 is skipped.
        spriteSet = new SpriteSheet2[29];
        for (i = 0; i < npcType.length; i++) {
            int typeIndex;
            if ((typeIndex = npcType[i]) != -1 && spriteSet[typeIndex] == null) {
                spriteSet[typeIndex] = loadSprite(30 + typeIndex, 0 + 2 * typeIndex, 1 + 2 * typeIndex);
                spriteSet[typeIndex].frameSet.selectFrame(npcVariant[i]);
            }
        }
        ResourceReader.close();
    }

    private void loadLevelData() {
        currentMap = null;
        mapStep = 0;
        talkTarget = -1;
        npcTalkPhase = 0;
        facingCheck = false;
        checkEntity = false;
        checkNpc = false;
        checkSpecialTile = false;
        hasLog = false;
        restoredPos = false;
        wasRestored = false;
        difficulty = 0;
        if (gameState.vehicle != 3) {
            difficulty = 4;
        }
        Display2.closeAllTextBanks();
        pendingA = 0;
        pendingB = 0;
        firstRun = true;
        resumed = false;
        scriptCode = null;
        scriptPos = 0;
        npcScripts = null;
        ResourceReader.open("cp", 30, cpPackOffsets);
        byte[] pairBytes;
        int pairCount = ByteUtils.readShort(pairBytes = ResourceReader.readChunk(26), 0);
        int pairPos = 2;
        pairTable = new short[pairCount][2];
        // Each block starts with a 2-byte count. Pair and quad entries are unsigned bytes.
        for (int i = 0; i < pairCount; i++) {
            for (int j = 0; j < 2; j++) {
                pairTable[i][j] = (short) (pairBytes[pairPos] & 0xff);
                pairPos++;
            }
        }
        byte[] tableBytes;
        int tableCount = ByteUtils.readShort(tableBytes = ResourceReader.readChunk(27), 0);
        int tablePos = 2;
        itemTable = new short[tableCount][4];
        for (int i = 0; i < tableCount; i++) {
            for (int j = 0; j < 4; j++) {
                itemTable[i][j] = (short) (tableBytes[tablePos] & 0xff);
                tablePos++;
            }
        }
        byte[] recordBytes;
        int recordCount = ByteUtils.readShort(recordBytes = ResourceReader.readChunk(28), 0);
        int recordPos = 2;
        tileFlags = new byte[recordCount];
        tileAttributes = new byte[recordCount];
        tileEvents = new byte[recordCount];
        itemIds = new short[recordCount];
        itemArgs = new short[recordCount];
        // Each record is 7 bytes: type, x and y (signed), then two shorts. This gives pos = 2 +
        // 7i.
        for (int i = 0; i < recordCount; i++) {
            tileFlags[i] = recordBytes[recordPos++];
            tileAttributes[i] = recordBytes[recordPos++];
            tileEvents[i] = recordBytes[recordPos++];
            itemIds[i] = (short) ByteUtils.readShort(recordBytes, recordPos);
            itemArgs[i] = (short) ByteUtils.readShort(recordBytes, recordPos + 2);
            recordPos += 4;
        }
        byte[] tileBytes;
        int tileCount = ByteUtils.readShort(tileBytes = ResourceReader.readChunk(29), 0);
        int tilePos = 2;
        defaultTiles = new byte[tileCount];
        for (int i = 0; i < tileCount; i++) {
            defaultTiles[i] = tileBytes[tilePos];
            tilePos++;
        }
        ResourceReader.close();
        ResourceReader.open("m", 69, mPackOffsets);
        ResourceReader.seekResource(68);
        commonScripts = readByteTable();
        ResourceReader.close();
        // Reseeding from the clock means every level load produces a different random sequence.
        random.setSeed(System.currentTimeMillis());
    }

    private void updateState() {
        // The states run 1 to 2 to 3 to 0 or 4. The first pass through state 3 only sets loaded;
        // later passes request scene 2 and wait in state 4 until it is idle. inputLocked is set only on
        // the break paths.
        switch (busyState) {
            case 0:
                return;
            case 1:
                animFrame = 2;
                // npcScripts[0] must exist here, since it is filled by loadMapData or loadLevel.
                loadCode(npcScripts[0]);
                busyState = 2;
                return;
            case 2:
                busyState = 3;
                return;
            case 3:
                animFrame = 0;
                if (!loaded) {
                    busyState = 0;
                    loaded = true;
                    break;
                }
                requestScene(2);
                busyState = 4;
                playSound(1, 58);
                return;
            case 4:
                if (!isSceneBusy()) {
                    busyState = 0;
                    break;
                } else {
                    return;
                }
            default:
                return;
        }
        inputLocked = true;
    }

    private static void resetTileIndices() {
        spriteCache[gameState.members[0].fieldSpriteIndex].palette = -1;
        spriteCache[gameState.members[1].fieldSpriteIndex].palette = -1;
        spriteCache[gameState.members[2].fieldSpriteIndex].palette = -1;
        spriteCache[gameState.members[3].fieldSpriteIndex].palette = -1;
        spriteCache[gameState.members[0].spriteIndex].palette = -1;
        spriteCache[gameState.members[1].spriteIndex].palette = -1;
        spriteCache[gameState.members[2].spriteIndex].palette = -1;
        spriteCache[gameState.members[3].spriteIndex].palette = -1;
    }

    private int originX;

    private int originY;

    private int panelWidth;

    private int scrollPanelHeight;

    public static int cachedTilesetId;

    public int actionIndex;

    public int shopType;

    public int groupIndex;

    public int activeState;

    public boolean autoAdvance;

    public int displayStep;

    public int afterState;

    public int effectVolume;

    public SpriteSheet2 activeOverlay;

    public int pressCount;

    public int basePrice;

    static int backColor;

    boolean overviewReady = false;

    private static byte[][] readByteTable() {
        short count = 0;
        try {
            // The count is assigned inside the try, so a failed read yields that many empty rows,
            // or none if the count itself failed.
            byte[][] table = new byte[count = ResourceReader.readShortBig()][];
            for (int i = 0; i < count; i++) {
                table[i] = ResourceReader.readBytes(ResourceReader.readShortBig());
            }
            return table;
        } catch (Exception e) {
            // On a failed read every row is an empty array, not null, so callers can index rows
            // without null checks.
            return new byte[count][0];
        }
    }

    private static void buildCache() {
        // The cache is rebuilt only when the tileset or either palette changed since the last build.
        if (tilesetId == cachedTilesetId && lowerPalette == cachedLowerPalette && upperPalette == cachedUpperPalette) return;
        hasUpperLayer = false;
        ResourceReader.open("ts", 20, GameScreen.tsPackOffsets);
        // Each cache entry takes two blocks: the sprite at 2n and the block read after loading at
        // 2n+1.
        ResourceReader.seekResource(0 + 2 * tilesetId);
        SpriteSheet2 sprite = new SpriteSheet2();
        sprite.load();
        ResourceReader.seekResource(1 + 2 * tilesetId);
        sprite.loadImage(false);
        ResourceReader.close();
        System.gc();

        sprite.palette = lowerPalette;
        // Images are created once at the first build's size and reused; later builds draw into the
        // existing buffers.
        if (cachedImages[0] == null)
            cachedImages[0] = Image.createImage(sprite.getFrameWidth(0), sprite.getFrameHeight(0));
        sprite.drawSpriteEx((cachedImages[0]).getGraphics(), 0, 0, 0, 0);

        // The second tile image is drawn only for a tileset id above 1, and hasUpperLayer is true only
        // then.
        if (tilesetId > 1) {
            sprite.palette = upperPalette;
            if (cachedImages[1] == null)
                cachedImages[1] = Image.createImage(sprite.getFrameWidth(0), sprite.getFrameHeight(0));
            sprite.drawSpriteEx(cachedImages[1].getGraphics(), 0, 0, 0, 0);
            hasUpperLayer = true;
        }
        cachedTilesetId = tilesetId;
        cachedLowerPalette = lowerPalette;
        cachedUpperPalette = upperPalette;
        System.gc();
    }

    public final void paint(Graphics g) {
        switch (currentValue) {
            case 0:
                g.setColor(0);
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;

            case 1:
                g.setColor(0);
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;

            case 2:
                if (eventState == 6 && scriptStep >= 2) {
                    GameScreen.loadStep = scriptStep - 2;
                    GameScreen.drawLoadingScreen(g);
                    return;
                }
                break;

            case 4:
                g.setColor(0);
                paintGridLines(g);
                return;

            case 5:
                battleScene.paint(g);
                return;

            case 6:
                paintStage(g);
                return;

            case 7:
                g.setColor(0);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;

            case 8:
                if (targetValue == currentValue) gameMenu.paint(g);
                return;

            case 11:
                paintFrame(g);
                paintScrollArea(g);
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                if (stripeWidth > 0) paintStripes(g);
                return;

            case 12:
            case 30:
                g.setColor(0xffffff);
                paintGridLines(g);
                return;

            case 13:
                g.setColor(0);
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;

            case 14:
                g.setColor(0);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;

            case 15:
                return;

            case 16:
                if (overviewReady) {
                    // A scroll happens only once per dirty flag; the flag is cleared even when no
                    // scroll was needed.
                    if (GameScreen.dirtyFlag) {
                        scrollAll();
                    }
                    GameScreen.dirtyFlag = false;
                    paintMap(g);
                    drawCursor(g);
                    return;
                }
                return;

            case 18:
            case 19:
            case 20:
                g.setColor(0);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                GameScreen.bannerSprite.drawCellAt(g, 0,
                        Display2.screenWidth / 2, Display2.screenHeight / 2);
                return;

            case 21:
                g.setColor(0);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;

            case 22:
                g.setColor(0);
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;

            case 23:
            case 24:
                return;

            case 31:
                paintFrame(g);
                return;

            case 50:
                break;

            case 51:
                return;

            default:
                return;
        }

        paintStage(g);
    }

    private void paintStage(Graphics g) {
        // While a transition is pending, only the letterbox bars are drawn, and only when heading
        // to state 10.
        if (currentValue != targetValue) {
            if (targetValue == 10) {
                g.setColor(0);
                g.fillRect(0, 0, Display2.screenWidth, bannerHeight);
                g.fillRect(0, Display2.screenHeight - bannerHeight, Display2.screenWidth, bannerHeight);
            }
            return;
        }

        switch (animFrame) {
            case 0:
                renderScene(g);
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                drawSceneOne(g);
                drawShip(g);
                drawPrompt(g);
                drawAirship(g);
                drawActors(g);
                drawDialog(g);
                drawScene(g);
                drawBubble(g);
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                g.setColor(0);
                break;

            case 1:
                if (eventState == 8) {
                    paintScreen(g);
                    break;
                }
                paintPhase(g, actionIndex);
                break;

            case 2:
                g.setColor(0);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                break;

            default:
                break;
        }
    }

    private void paintFrame(Graphics g) {
        g.setColor(backColor);
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);

        SpriteSheet2 corner = ballSprite;
        corner.drawCellAt(g, 0,
                originX + panelWidth - corner.getFrameWidth(0),
                originY + scrollPanelHeight - ballSprite.getFrameHeight(0));

        g.fillRect(originX, originY, panelWidth, 10);                 // top cap
        g.fillRect(originX, originY + scrollPanelHeight - 10, panelWidth, 10); // bottom cap
    }

    private void paintScrollArea(Graphics g) {
        g.setClip(originX, originY + 10, panelWidth, scrollPanelHeight - 20);

        // The text scrolls upward as frameCount grows, starting just above the bottom cap.
        int startY = originY + scrollPanelHeight - 10 - frameCount - 1;
        int clipped = 0;
        // Whole rows that have scrolled above the top cap are skipped and counted, so drawing
        // starts at the first visible row.
        if (startY < originY + 10) {
            int rows = (originY + 10 - startY) / GameScreen.getRowSpan();
            clipped = rows;
            startY += rows * GameScreen.getRowSpan();
        }

        // Two extra rows of height let partly visible rows at both edges still be drawn.
        int regionHeight = scrollPanelHeight - 20 + 2 * GameScreen.getRowSpan();
        Display2.drawTextBox(g, frameTimer,
                originX, startY, panelWidth, regionHeight,
                clipped, 1);
    }

    private void paintGridLines(Graphics g) {
        // This is ceiling division, so a partial band at the bottom still gets a line; the loop's
        // <= adds one more for the stripeWidth offset.
        int rows = (Display2.screenHeight + 5 - 1) / 5;
        for (int i = 0; i <= rows; i++) {
            int y = i * 5 + stripeWidth;
            g.drawLine(0, y, Display2.screenWidth, y);
        }
    }

    /** Fills the first stripeWidth lines of every 5-pixel band across the screen. */
    private void paintStripes(Graphics g) {
        // Ceiling division, so the partial band at the bottom edge is also striped.
        int rows = (Display2.screenHeight + 5 - 1) / 5;
        for (int i = 0; i < rows; i++) {
            int base = i * 5;
            for (int j = 0; j < stripeWidth; j++) {
                g.drawLine(0, base + j, Display2.screenWidth, base + j);
            }
        }
    }

    private void resetGame() {
        // Keys are released before leaving so a held key does not carry into the next scene.
        stopSounds(0);
        activeState = 0;
        playerPos[2] = 0;
        moveDirection = 0;
        animFrame = 0;
        markCacheStale();
        targetValue = 2;
        requestScene(2);
        GameScreen.setHints(-1, 154);
        System.gc();
    }

    private boolean updateGame() {
        boolean exitRequested = false;

        slotIndex++;
        if (slotIndex >= 100) slotIndex = 0;

        if (choiceMenu == null) initButtons();

        // Phase changes are requested through activeState and applied here one tick later, so
        // initPhase runs once per change.
        if (activeState != scriptStep) {
            mapChanged = true;
            scriptStep = activeState;
            initPhase();
        }

        // Holding auto-advance sends key 7 every tenth frame, but not while that key is already
        // held, so repeats do not stack.
        if (autoAdvance && Display2.frameCount % 10 == 0
                && scriptStep != 0
                && !isSoundPlaying(0, 7)) {
            playSound(0, 7);
        }

        // While a delay is counting down, no phase logic runs and input is ignored.
        if (effectTimer != 0) {
            effectTimer--;
        } else {
            switch (scriptStep) {
                case 0:
                    Display2.playMusic(5);
                    stopSounds(0);
                    GameScreen.setHints(149, 91);
                    shopType = readByte();
                    groupIndex = readByte();
                    effectVolume = 0;
                    displayStep = 0;
                    afterState = 0;
                    setupMenus();
                    animFrame = 1;
                    updateMemberColors(0);
                    moveDirection = 0;

                    // Groups above 2 other than 5 use the skill shop phases 6 through 8; the rest
                    // start in the buy/sell menu at phase 1.
                    if (shopType > 2 && shopType != 5) {
                        afterState = 16;
                        activeState = 6;
                    } else {
                        activeState = 1;
                        // Once flag 10 is set, group 5 opens on its second action list.
                        if (shopType == 5 && gameState.flags[10]) {
                            groupIndex = 1;
                        }
                    }
                    loadMenuData();
                    break;

                case 1: {
                    int r = choiceMenu.handleInput();
                    if (r == -2) {
                        playSound(1, 8);
                        exitRequested = true;
                        resetGame();
                        break;
                    }
                    if (r == -1) {
                        if (choiceMenu.selectionChanged) {
                            mapChanged = true;
                        }
                        break;
                    }
                    playSound(1, 1);
                    if (r == 0) {
                        if (shopType == 1) {
                            updateMemberColors(
                                    armorRecords[shopStock[shopType][groupIndex][stockMenu.selected] - 48][0]);
                        } else if (shopType == 0) {
                            updateMemberColors(
                                    weaponRecords[shopStock[shopType][groupIndex][stockMenu.selected] - 7][2]);
                        }
                        activeState = 2;
                        afterState = 2;
                    } else if (r == 1) {
                        activeState = 4;
                        afterState = 6;
                    } else {
                        exitRequested = true;
                        resetGame();
                    }
                    break;
                }

                case 2:
                    // Input waits until the current message's effect countdown reaches zero.
                    if (effectVolume > 0) break;
                    {
                        int idx = findItemIndex(shopStock[shopType][groupIndex][stockMenu.selected]);
                        basePrice = (idx == -1) ? 0 : gameState.inventory[idx][1];
                    }
                    {
                        int r = stockMenu.handleInput();
                        if (r == -2) {
                            GameScreen.setHints(149, 150);
                            playSound(1, 8);
                            displayStep = 1;
                            updateMemberColors(0);
                            activeState = 1;
                            break;
                        }
                        if (r == -1) {
                            if (stockMenu.selectionChanged) {
                                mapChanged = true;
                                if (shopType == 1) {
                                    updateMemberColors(
                                            armorRecords[shopStock[shopType][groupIndex][stockMenu.selected] - 48][0]);
                                } else if (shopType == 0) {
                                    updateMemberColors(
                                            weaponRecords[shopStock[shopType][groupIndex][stockMenu.selected] - 7][2]);
                                }
                                int idx = findItemIndex(shopStock[shopType][groupIndex][stockMenu.selected]);
                                basePrice = (idx == -1) ? 0 : gameState.inventory[idx][1];
                            }
                            break;
                        }
                        selectionConfirmed = true;

                        int total = basePrice + countEquipped(shopStock[shopType][groupIndex][stockMenu.selected]);
                        // A combined stock of exactly 99 means nothing more can be bought; the
                        // count step also clamps so this sum never passes 99.
                        if (total == 99) {
                            playSound(1, 2);
                            effectTimer = 20;
                            displayStep = 3;
                            afterState = 2;
                            effectVolume = 20;
                            break;
                        }

                        int price = itemRecords[shopStock[shopType][groupIndex][stockMenu.selected]][0];
                        if (price > gameState.money) {
                            playSound(1, 2);
                            effectTimer = 20;
                            displayStep = 4;
                            afterState = 2;
                            effectVolume = 20;
                            break;
                        }

                        playSound(1, 1);
                        pressCount = 1;
                        afterState = 5;
                        activeState = 3;
                    }
                    break;

                case 3: {
                    displayStep = 5;
                    if (Display2.isKeyPressed(8192L, 8192L)) {
                        playSound(1, 8);
                        activeState = 2;
                        afterState = 2;
                        break;
                    }
                    if (Display2.isKeyPressed(20512L, 20512L)) {
                        playSound(1, 10);
                        // For item ids below 89 the item is granted before the money is taken; at
                        // 89 and above the money is taken first, then flag 10 is set and
                        // groupIndex is forced to 1.
                        if (shopStock[shopType][groupIndex][stockMenu.selected] < 89) {
                            addItem(
                                    shopStock[shopType][groupIndex][stockMenu.selected],
                                    pressCount);
                            gameState.money -=
                                    pressCount * itemRecords[shopStock[shopType][groupIndex][stockMenu.selected]][0];
                        } else {
                            gameState.money -=
                                    pressCount * itemRecords[shopStock[shopType][groupIndex][stockMenu.selected]][0];
                            addItem(
                                    shopStock[shopType][groupIndex][stockMenu.selected],
                                    pressCount);
                            gameState.flags[10] = true;
                            groupIndex = 1;
                        }
                        effectTimer = 20;
                        displayStep = 8;
                        afterState = 1;
                        GameScreen.setHints(-2, -2);
                        effectVolume = 20;
                        activeState = 2;
                        break;
                    }

                    int before = pressCount;
                    // For group 5 the count stays locked at 1 until flag 10 is set.
                    if (shopType != 5 || gameState.flags[10]) {
                        if (Display2.isKeyPressed(262400L, 262160L)) pressCount -= 10;
                        else if (Display2.isKeyPressed(131076L, 131136L)) pressCount += 10;
                        else if (Display2.isKeyPressed(65600L, 65792L)) pressCount++;
                        else if (Display2.isKeyPressed(32784L, 32772L)) pressCount--;
                    }

                    // The count never drops below 1, even when the money or stock clamps below
                    // would pull it lower.
                    if (pressCount < 1) pressCount = 1;

                    int current = basePrice + countEquipped(shopStock[shopType][groupIndex][stockMenu.selected]);
                    if (pressCount + current > 99) {
                        // Clamp so owned plus equipped plus this purchase stays at most 99; e.g.
                        // 90 owned and 5 equipped caps the count at 4.
                        pressCount = 99 - (basePrice + countEquipped(shopStock[shopType][groupIndex][stockMenu.selected]));
                    }
                    // Checks one unit beyond the current count, so the count drops to what the
                    // money covers; e.g. money 250 at price 60 gives 4. A zero price here divides
                    // by zero.
                    if ((pressCount + 1) * itemRecords[shopStock[shopType][groupIndex][stockMenu.selected]][0] > gameState.money) {
                        pressCount = gameState.money / itemRecords[shopStock[shopType][groupIndex][stockMenu.selected]][0];
                    }
                    if (before != pressCount) {
                        playSound(1, 0);
                        mapChanged = true;
                    }
                    break;
                }

                case 4: {
                    if (effectVolume > 0) break;

                    int r = sellMenu.handleInput();
                    if (r == -2) {
                        playSound(1, 8);
                        afterState = 1;
                        activeState = 1;
                        break;
                    }
                    if (r == -1) break;
                    // A slot holding zero of its item cannot be sold, so only the error sound
                    // plays.
                    if (gameState.inventory[sellMenu.selected][1] == 0) {
                        playSound(1, 2);
                        break;
                    }
                    playSound(1, 1);
                    pressCount = 1;
                    afterState = 7;
                    activeState = 5;
                    break;
                }

                case 5: {
                    int before = pressCount;
                    displayStep = 7;

                    if (Display2.isKeyPressed(8192L, 8192L)) {
                        playSound(1, 8);
                        afterState = 6;
                        activeState = 4;
                        break;
                    }
                    if (Display2.isKeyPressed(20512L, 20512L)) {
                        playSound(1, 10);
                        effectTimer = 20;
                        displayStep = 8;
                        afterState = 6;
                        effectVolume = 20;
                        // The sell price is half the unit price, and integer division drops the
                        // odd unit: a price of 75 pays 37 each.
                        gameState.money += pressCount * (itemRecords[gameState.inventory[sellMenu.selected][0]][0] / 2);
                        removeItem(gameState.inventory[sellMenu.selected][0], pressCount);
                        // Selling can push money past the 999999 cap, so it is clamped after
                        // crediting.
                        if (gameState.money > 999999) gameState.money = 999999;
                        activeState = 4;
                        break;
                    }

                    if (Display2.isKeyPressed(262400L, 262160L)) pressCount -= 10;
                    else if (Display2.isKeyPressed(131076L, 131136L)) pressCount += 10;
                    else if (Display2.isKeyPressed(65600L, 65792L)) pressCount++;
                    else if (Display2.isKeyPressed(32784L, 32772L)) pressCount--;

                    if (pressCount < 1) pressCount = 1;
                    // The sell count cannot exceed the quantity held in the selected inventory
                    // slot.
                    if (pressCount > gameState.inventory[sellMenu.selected][1]) {
                        pressCount = gameState.inventory[sellMenu.selected][1];
                    }
                    if (before != pressCount) playSound(1, 0);
                    break;
                }

                case 6:
                {
                    updateMemberColors(0);
                    int r = choiceMenu.handleInput();
                    if (r == -2) {
                        playSound(1, 8);
                        exitRequested = true;
                        resetGame();
                        break;
                    }
                    if (r == -1) {
                        if (choiceMenu.selectionChanged) mapChanged = true;
                        break;
                    }
                    playSound(1, 1);
                    if (choiceMenu.selected == 0) {
                        afterState = 19;
                        updateMemberColors(spellRecords[shopStock[shopType][groupIndex][0]][9]);
                        activeState = 7;
                    } else if (choiceMenu.selected == 1) {
                        exitRequested = true;
                        resetGame();
                    }
                    break;
                }

                case 7:
                    switch (stockMenu.handleInput()) {
                        case -2:
                            playSound(1, 8);
                            afterState = 9;
                            activeState = 6;
                            break;

                        case -1:
                            if (stockMenu.selectionChanged) {
                                mapChanged = true;
                                updateMemberColors(spellRecords[shopStock[shopType][groupIndex][stockMenu.selected]][9]);
                            }
                            break;

                        default:
                            if (spellRecords[shopStock[shopType][groupIndex][stockMenu.selected]][10] > gameState.money) {
                                effectTimer = 10;
                                displayStep = 10;
                                afterState = 9;
                                effectVolume = 10;
                                playSound(1, 2);
                                break;
                            }
                            playSound(1, 1);
                            afterState = 11;
                            memberIndex = 0;
                            activeState = 8;
                            break;
                    }
                    break;

                case 8:
                    displayStep = 11;
                    if (Display2.isKeyPressed(8192L, 8192L)) {
                        playSound(1, 8);
                        updateMemberColors(spellRecords[shopStock[shopType][groupIndex][stockMenu.selected]][9]);
                        afterState = 9;
                        activeState = 7;
                        break;
                    }
                    if (Display2.isKeyPressed(20512L, 20512L)) {
                        playSound(1, tryEquipItem(shopStock[shopType][groupIndex][stockMenu.selected], memberIndex) ? 10 : 2);
                        activeState = 7;
                        break;
                    }
                    if (Display2.isKeyPressed(131076L, 131136L) || Display2.isKeyPressed(32784L, 32772L)) {
                        playSound(1, 0);
                        // Left and up step backward and wrap from member 0 to 3; right and down
                        // step forward and wrap from 3 to 0, giving four member slots.
                        if (--memberIndex < 0) memberIndex = 3;
                    } else if (Display2.isKeyPressed(262400L, 262160L) || Display2.isKeyPressed(65600L, 65792L)) {
                        playSound(1, 0);
                        if (++memberIndex > 3) memberIndex = 0;
                    }
                    break;
            }
        }

        if (exitRequested) {
            if (mapMusic == -1) stopSounds(0);
            else playSound(0, mapMusic);
        }

        // After a message's effectVolume ticks run out, the display returns to afterState.
        if (effectVolume <= 0) displayStep = afterState;
        else effectVolume--;

        if (effectTimer > 0) {
            GameScreen.setHints(-2, -2);
        } else {
            // Top-level menu phases 0, 1 and 6 show hint 91; the nested phases show 150.
            int pad = (scriptStep == 0 || scriptStep == 1 || scriptStep == 6) ? 91 : 150;
            GameScreen.setHints(149, pad);
        }

        return exitRequested;
    }

    private boolean updateOutro() {
        switch (scriptStep) {
            case 0:
                Display2.playMusic(5);
                actionIndex = 0;
                shopType = readByte();
                groupIndex = readByte();
                mapChanged = true;
                scriptStep = 1;
                effectVolume = 0;
                displayStep = 0;
                afterState = 0;
                setupMenus();
                return false;

            case 1: {
                actionIndex = runStateMachine(actionIndex, shopType, groupIndex);
                // Step 12 ends the intro and drops the overlay sprite.
                if (actionIndex == 12) {
                    activeOverlay = null;
                    return true;
                }
                return false;
            }

            default:
                return false;
        }
    }

    private boolean tryEquipItem(int itemId, int slot) {
        // Items are grouped in blocks of 32 ids with 4 ids per skill row; e.g. id 37 gives (36 %
        // 32) / 4 = 1.
        int itemIdx = (itemId - 1) % 32 / 4;

        // Item must be usable by this member
        if ((spellRecords[itemId][9] & gameState.members[slot].getClassMask()) == 0) {
            effectTimer = 10;
            displayStep = 14;
            afterState = 9;
            effectVolume = 10;
            return false;
        }

        // Duplicate check
        for (int i = 0; i < 3; i++) {
            if (gameState.members[slot].skills[itemIdx][i] == itemId) {
                effectTimer = 10;
                displayStep = 15;
                afterState = 9;
                effectVolume = 10;
                return false;
            }
        }

        // Find first empty slot
        for (int i = 0; i < 3; i++) {
            if (gameState.members[slot].skills[itemIdx][i] == 0) {
                // The id is stored as a byte, so ids above 127 wrap to negative values in the slot
                // table.
                gameState.members[slot].skills[itemIdx][i] = (byte) itemId;
                // Money is taken only when a free slot is found; every other path leaves money
                // untouched.
                gameState.money -= spellRecords[itemId][10];
                effectTimer = 10;
                displayStep = 12;
                afterState = 9;
                effectVolume = 10;
                return true;
            }
        }

        // No free slots
        effectTimer = 10;
        displayStep = 13;
        afterState = 9;
        effectVolume = 10;
        return false;
    }

    private void setupMenus() {
        ResourceReader.open("c", 28, GameScreen.cPackOffsets);
        activeOverlay =
                GameScreen.loadSprite(70, 14, 15, 0);
        ResourceReader.close();
    }

    public int elapsedFrames;

    public int[] itemList;

    // Runs one tick of the restore/revive service menu and returns the next state.
    private int runStateMachine(int state, int option, int row) {
        if (autoAdvance && (state == 1 || state == 2 || state == 10 || state == 11)
            && (Display2.frameCount % 10) == 0
            && !GameScreen.isSoundPlaying(0, 7) && !GameScreen.isSoundPlaying(0, 19)) {
            GameScreen.playSound(0, 7);
        }
        if (effectTimer != 0) {
            effectTimer--;
        } else {
            switch (state) {
                case 0 -> {
                    GameScreen.stopSounds(0);
                    animFrame = 1;
                    updateMemberColors(0);
                    moveDirection = 0;
                    if (choiceMenu == null) {
                        initButtons();
                    }
                    if (option == 0) {
                        GameScreen.setHints(149, 91);
                        state = 1;
                        effectVolume = 0;
                        afterState = 16;
                        choiceMenu.itemTexts = new byte[][]{
                            Display2.getText(90),
                            Display2.getText(91)
                        };
                    } else {
                        // The revive animation of state 11 ("mg" sheet 10, animation 1).
                        GameScreen.loadMapSprite(10);
                        itemList = collectSelectableSlots();
                        state = 10;
                        if (itemList != null) {
                            GameScreen.setHints(149, 91);
                            afterState = 21;
                        } else {
                            GameScreen.setHints(-1, 91);
                            afterState = 20;
                        }
                        choiceMenu.itemTexts = new byte[][]{
                            Display2.getText(38),
                            Display2.getText(39)
                        };
                    }
                    updateButtonBounds();
                    choiceMenu.selected = 0;
                    choiceMenu.visibleRows = 0;
                    choiceMenu.relayout();
                    choiceMenu.compact = true;
                }
                case 1 -> {
                    choiceMenu.handleInput();
                    if (Display2.isKeyPressed(8192L, 8192L)) {
                        GameScreen.playSound(1, 8);
                        state = 12;
                        resetGame();
                    } else if (Display2.isKeyPressed(20512L, 20512L)) {
                        if (choiceMenu.selected == 0) {
                            // Gold is only checked here, not deducted; the charge happens later,
                            // in state 2 for the restore service or in reviveMember for a revive,
                            // so a purchase with too little gold never changes the save.
                            if (GameScreen.gameState.money >= GameScreen.servicePrices[row][option]) {
                                animStep = 0;
                                if (option == 0) {
                                    GameScreen.playSound(1, 1);
                                    afterState = 17;
                                    choiceMenu.itemTexts[0] = Display2.getText(38);
                                    choiceMenu.itemTexts[1] = Display2.getText(39);
                                    GameScreen.setHints(149, 150);
                                    // Restore goes through a second confirmation in state 2, and
                                    // this early return skips the shared choiceMenu reset and
                                    // the effectVolume/displayStep handling at the end of the
                                    // method for this tick.
                                    return 2;
                                }
                                GameScreen.setHints(-2, -2);
                                afterState = 22;
                                // stepCounter is restarted so the mapSprite animation checked in
                                // state 11 plays from its first step before the revive is applied.
                                CardBattleScreen.stepCounter = 0;
                                state = 11;
                            } else {
                                GameScreen.playSound(1, 2);
                                // displayStep shows the not-enough-gold message for 10 ticks,
                                // because effectVolume counts down once per tick at the end of the
                                // method before displayStep falls back to afterState.
                                displayStep = 10;
                                effectVolume = 10;
                                // After the not-enough-gold message, the display returns to the
                                // screen that matches the chosen service.
                                afterState = option == 0 ? 16 : 17;
                            }
                        } else {
                            GameScreen.playSound(1, 1);
                            state = 12;
                            resetGame();
                        }
                    }
                }
                case 2 -> {
                    choiceMenu.handleInput();
                    if (Display2.isKeyPressed(8192L, 8192L)) {
                        GameScreen.playSound(1, 8);
                        afterState = 16;
                        state = 1;
                        GameScreen.setHints(149, 91);
                        choiceMenu.itemTexts[0] = Display2.getText(90);
                        choiceMenu.itemTexts[1] = Display2.getText(91);
                    } else if (Display2.isKeyPressed(20512L, 20512L)) {
                        GameScreen.playSound(1, 1);
                        if (choiceMenu.selected == 0) {
                            if (GameScreen.gameState.money >= GameScreen.servicePrices[row][option]) {
                                mapChanged = true;
                                afterState = 18;
                                // Gold is deducted only after the second check, so it cannot go
                                // below zero through this path even if gold changed between states
                                // 1 and 2.
                                GameScreen.gameState.money -= GameScreen.servicePrices[row][option];
                                // Mode 0 is the full restore, adding 1000 HP and 10 to each point,
                                // each capped at its maximum.
                                restoreMembers(0);
                                GameScreen.setHints(-1, -1);
                                state = 8;
                            } else {
                                displayStep = 10;
                                effectVolume = 10;
                                afterState = 16;
                            }
                        } else {
                            GameScreen.setHints(149, 91);
                            afterState = 16;
                            choiceMenu.itemTexts[0] = Display2.getText(90);
                            choiceMenu.itemTexts[1] = Display2.getText(91);
                            state = 1;
                        }
                    }
                }
                case 3 -> {
                    GameScreen.setHints(149, 150);
                    // subState holds the slot chosen earlier, so returning to state 3 keeps the
                    // cursor on the same slot.
                    GameScreen.activeIndex = subState;
                    GameScreen.initBottomMenu();
                    GameScreen.inTopPanel = false;
                    GameScreen.bannerVisible = false;
                    for (int k = 0; k < 3; k++) {
                        // Only the first entry is queued with false, which keeps the remaining
                        // rows from being treated as the first row.
                        GameScreen.queueState(GameScreen.savedGames[k], k + 1, k != 0);
                    }
                    GameScreen.setBanner(Display2.getText(83));
                    GameScreen.queueMessage(Display2.getText(84), false);
                    GameScreen.layoutBottomPanel();
                    GameScreen.setBottomSelection(GameScreen.activeIndex);
                    state = 4;
                }
                case 4 -> {
                    switch (GameScreen.getBottomMenuId()) {
                        case -1 -> GameScreen.activeIndex = GameScreen.getBottomSelection();
                        case -2 -> {
                            GameScreen.playSound(1, 8);
                            // Clearing savedGames forces state 8 to reload all three saves the
                            // next time this menu is entered.
                            GameScreen.savedGames = null;
                            state = 12;
                            resetGame();
                        }
                        default -> {
                            subState = GameScreen.activeIndex;
                            GameScreen.playSound(1, 1);
                            state = 5;
                        }
                    }
                }
                case 5 -> {
                    GameScreen.assignPlaceName(GameScreen.gameState);
                    GameScreen.initBottomMenu();
                    GameScreen.inTopPanel = true;
                    GameScreen.bannerVisible = false;
                    GameScreen.queueState(GameScreen.gameState, -1, false);
                    GameScreen.setBanner(Display2.getText(83));
                    byte[] basicRow;
                    // Slots are shown counting from 1, so subState 0 is displayed as slot 1.
                    GameScreen.queueMessage(basicRow = Display2.encodeText(GameScreen.getString(85) + " " + (1 + subState)), false);
                    GameScreen.queueMessage(Display2.getText(86), true);
                    // The extra option appears only when the first member of the stored party has
                    // a nonzero maxHp.
                    if (GameScreen.savedGames[subState].members[0].maxHp != 0) {
                        GameScreen.queueMessage(Display2.getText(87), true);
                    }
                    GameScreen.layoutBottomPanel();
                    GameScreen.setBottomSelection(0);
                    GameScreen.activeIndex = 1;
                    GameScreen.yesNoMenu.selected = 1;
                    state = 6;
                }
                case 6 -> {
                    switch (GameScreen.yesNoMenu.handleInput()) {
                        case -1 -> {
                        }
                        case -2 -> {
                            GameScreen.playSound(1, 8);
                            state = 3;
                        }
                        default -> {
                            GameScreen.activeIndex = GameScreen.yesNoMenu.selected;
                            if (GameScreen.activeIndex == 0) {
                                GameScreen.playSound(1, 1);
                                state = 20;
                                GameScreen.setHints(-2, -2);
                            } else {
                                GameScreen.playSound(1, 8);
                                state = 3;
                            }
                        }
                    }
                }
                case 7 -> {
                    if (Display2.isKeyPressed(8192L, 8192L)) {
                        GameScreen.playSound(1, 1);
                        state = 3;
                    }
                }
                case 8 -> {
                    GameScreen.setHints(-1, -1);
                    animStep = 0;
                    // currentSaveSlot is taken before the party list is rebuilt, so state 3 reopens on
                    // the previously chosen slot.
                    subState = GameScreen.currentSaveSlot;
                    GameScreen.savedGames = new SaveData[3];
                    for (int i = 0; i < GameScreen.savedGames.length; i++) {
                        GameScreen.savedGames[i] = GameScreen.loadGameState(i);
                    }
                    // The looping sound is started here, and both the autoAdvance check at the top
                    // of the method and the state-12 cleanup depend on sound channel 0.
                    GameScreen.playSound(0, 19);
                    state = 9;

                    // Continues straight into the wait step in the same tick.
                    animStep++;
                    // The wait lasts frameRate / 8 + 1 ticks; at 30 fps that is 30 / 8 + 1 = 4, so
                    // the state moves on once animStep reaches 5.
                    if (animStep > Display2.frameRate / 8 + 1) {
                        state = 3;
                    }
                }
                case 9 -> {
                    animStep++;
                    if (animStep > Display2.frameRate / 8 + 1) {
                        state = 3;
                    }
                }
                case 10 -> {
                    if (itemList != null) {
                        afterState = 21;
                        if (Display2.isKeyPressed(8192L, 8192L)) {
                            GameScreen.playSound(1, 8);
                            state = 12;
                            resetGame();
                        } else if (Display2.isKeyPressed(20512L, 20512L)) {
                            GameScreen.playSound(1, 1);
                            afterState = 17;
                            state = 1;
                        } else if (Display2.isKeyPressed(131076L, 131136L) || Display2.isKeyPressed(32784L, 32772L)) {
                            GameScreen.playSound(1, 0);
                            if (GameScreen.listCursor > 0) {
                                GameScreen.listCursor--;
                            } else {
                                GameScreen.listCursor = itemList.length - 1;
                            }
                        } else if (Display2.isKeyPressed(262400L, 262160L) || Display2.isKeyPressed(65600L, 65792L)) {
                            GameScreen.playSound(1, 0);
                            if (GameScreen.listCursor < itemList.length - 1) {
                                GameScreen.listCursor++;
                            } else {
                                GameScreen.listCursor = 0;
                            }
                        } else if (Display2.isKeyPressed(65600L, 65792L)) {
                            GameScreen.playSound(1, 0);
                            GameScreen.listCursor = 0;
                        } else if (Display2.isKeyPressed(32784L, 32772L)) {
                            GameScreen.playSound(1, 0);
                            GameScreen.listCursor = itemList.length - 1;
                        }
                    } else {
                        afterState = 20;
                        if (Display2.isKeyPressed(8192L, 8192L)) {
                            GameScreen.playSound(1, 1);
                            state = 12;
                            resetGame();
                        }
                    }
                }
                case 11 -> {
                    mapChanged = true;
                    CardBattleScreen.stepCounter++;
                    // The revive is applied once the animation has finished. If reviveMember
                    // returns false because the slot is no longer down, the state stays 11 and the
                    // check runs again on the next tick.
                    if (GameScreen.mapSprite.isFinished(1, CardBattleScreen.stepCounter) && reviveMember(itemList[GameScreen.listCursor])) {
                        // The list is rebuilt after every revive and becomes null once no member
                        // is down, so listCursor is clamped to stay inside the shorter list.
                        itemList = collectSelectableSlots();
                        if (itemList != null && GameScreen.listCursor >= itemList.length) {
                            GameScreen.listCursor = itemList.length - 1;
                        }
                        updateMemberColors(0);
                        mapChanged = true;
                        state = 10;
                        // When no member is left to revive, the confirm soft key is hidden by
                        // passing -1.
                        GameScreen.setHints(itemList == null ? -1 : 149, 91);
                    }
                }
                case 20 -> {
                    // The current save is written to slot subState and then mirrored into
                    // savedGames so the slot list shows it without a reload.
                    GameScreen.saveGameState(GameScreen.gameState, subState);
                    GameScreen.savedGames[subState] = GameScreen.gameState;
                    state = 7;
                    GameScreen.setHints(-1, 150);
                }
                default -> {
                }
            }
        }
        // Whichever state set 12 during this tick, the sound and the overlay are released here,
        // after the switch.
        if (state == 12) {
            GameScreen.stopSounds(0);
            activeOverlay = null;
        }
        // When effectVolume is zero or below, displayStep follows afterState on every tick, so
        // afterState set by any state takes effect right away unless a message countdown is
        // running.
        if (effectVolume <= 0) {
            displayStep = afterState;
        } else {
            effectVolume--;
        }
        return state;
    }

    // Heals every member that is not down; the mode selects how much.
    private static void restoreMembers(int mode) {
        int hpGain = 1000;
        int mpGain = 10;
        if (mode == 1) {
            hpGain = 30;
            mpGain = 0;
        } else if (mode == 2) {
            hpGain = 60;
            mpGain = 0;
        } else if (mode == 3) {
            hpGain = 999;
        }
        // This assumes currentSave always has four members, each with eight point entries.
        for (int i = 0; i < 4; i++) {
            if ((GameScreen.gameState.members[i].status & 1) == 0) {
                for (int j = 0; j < 8; j++) {
                    GameScreen.gameState.members[i].charges[j] += mpGain;
                    if (GameScreen.gameState.members[i].charges[j] > GameScreen.gameState.members[i].maxCharges[j]) {
                        GameScreen.gameState.members[i].charges[j] = GameScreen.gameState.members[i].maxCharges[j];
                    }
                }
                GameScreen.gameState.members[i].hp += hpGain;
                if (GameScreen.gameState.members[i].hp > GameScreen.gameState.members[i].maxHp) {
                    GameScreen.gameState.members[i].hp = GameScreen.gameState.members[i].maxHp;
                }
            }
        }
    }

    // Returns the slots of members that are down, or null when there are none.
    private static int[] collectSelectableSlots() {
        int deadCount = 0;
        for (int i = 0; i < 4; i++) {
            if ((GameScreen.gameState.members[i].status & 1) != 0) {
                deadCount++;
            }
        }
        if (deadCount == 0) {
            return null;
        }
        int[] slots = new int[deadCount];
        int pos = 0;
        for (int i = 0; i < 4; i++) {
            if ((GameScreen.gameState.members[i].status & 1) != 0) {
                slots[pos] = i;
                pos++;
            }
        }
        return slots;
    }

    // Revives a downed member with 1 HP and charges the service price.
    private boolean reviveMember(int slotIndex) {
        if ((GameScreen.gameState.members[slotIndex].status & 1) != 0) {
            GameScreen.gameState.members[slotIndex].status = 0;
            GameScreen.gameState.members[slotIndex].hp = 1;
            GameScreen.gameState.money -= GameScreen.servicePrices[groupIndex][shopType];
            return true;
        }
        return false;
    }

    
    /**
     * Paints the shop for the current state. Each state paints only when activeState equals scriptStep;
     * otherwise only the header is drawn. Panels that do not change are redrawn only while
     * mapChanged is set, and the flag is cleared afterwards. Keep that pattern, or those panels are
     * either never repainted or redrawn on every frame.
     */
    private void paintScreen(final Graphics graphics) {
        int i = 0;
        if (GameScreen.needRepaint) {
            this.drawFrame(graphics);
            GameScreen.needRepaint = false;
        }
        switch (this.scriptStep) {
            case 0: {
                this.drawFrame(graphics);
                break;
            }
            case 1: {
                if (this.activeState == this.scriptStep) {
                    if (ShopScreen.mapChanged) {
                        graphics.setColor(0);
                        // The bottom panel's top is min(screenHeight - 95, 122). For a 208-pixel
                        // screen that is 113, and from a 217-pixel screen upward it stays at 122.
                        // This black fill covers from that top + 37 down to the color bar at
                        // screenHeight - 58, inclusive. For 208 that is rows 150 to 150.
                        graphics.fillRect(0, ((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 38 - 1, Display2.screenWidth, Display2.screenHeight - 21 - 38 + 1 - (((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 38 - 1) + 1);
                        GameScreen.drawFramePanel(graphics, 0, (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122, Display2.screenWidth, 38);
                        // Both branches of the conditional pass the same graphics object. The bar
                        // starts at screenHeight - 58 and is 38 pixels tall, so it ends at
                        // screenHeight - 21.
                        GameScreen.drawFramePanelColored((this.shopType != 3 && this.shopType != 4) ? graphics : graphics, 0, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth, 38, 658100);
                        graphics.setColor(0);
                        // Clears the portrait box, x 59 to 144 and y 47 to 121, which holds all
                        // four slotPositions. Do this before drawing the sprites, or old animation
                        // frames stay on screen.
                        graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                        // Assumes the party has exactly four members, matching memberColors and
                        // slotPositions. Fewer members would overrun the arrays.
                        for (int member = 0; member < 4; ++member) {
                            GameScreen.spriteCache[GameScreen.gameState.members[member].spriteIndex].drawAnimated(graphics, this.memberColors[member], this.slotIndex, this.slotPositions[member][0], this.slotPositions[member][1], true);
                        }
                        ShopScreen.mapChanged = false;
                    }
                    paintButtons(graphics, false);
                    break;
                }
                break;
            }
            case 2: {
                if (this.activeState == this.scriptStep) {
                    GameScreen.fillPanelDefaultColor(graphics, 0, (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122, Display2.screenWidth, 38);
                    this.drawTitleBar(graphics);
                    // The two stat rows sit 14 pixels apart, at panel top + 12 and panel top + 26.
                    // The numbers drawn further down use the same y values so each value lines up
                    // with its label.
                    GameScreen.drawTextId(graphics, 88, 5, ((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 5 + 0 + 7, 6);
                    GameScreen.drawTextId(graphics, 89, 5, ((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 5 + 14 + 7, 6);
                    paintButtons(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                    for (int j = 0; j < 4; ++j) {
                        GameScreen.spriteCache[GameScreen.gameState.members[j].spriteIndex].drawAnimated(graphics, this.memberColors[j], this.slotIndex, this.slotPositions[j][0], this.slotPositions[j][1], true);
                    }
                    // Only shopType 0 and 1 show the cooldown.
                    if (this.shopType < 2) {
                        this.paintSlotMarkers(graphics, GameScreen.shopStock[this.shopType][this.groupIndex][ShopScreen.stockMenu.selected]);
                    }
                    GameScreen.drawText(graphics, "" + this.basePrice, 0 + Display2.screenWidth - 5, ((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 5 + 0 + 7, 10);
                    GameScreen.drawText(graphics, "" + GameScreen.countEquipped(GameScreen.shopStock[this.shopType][this.groupIndex][ShopScreen.stockMenu.selected]), 0 + Display2.screenWidth - 5, ((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 5 + 14 + 7, 10);
                    // Descriptions are indexed as 350 + 2 × item id. Item 3, for example, reads
                    // entry 356.
                    this.drawTopBar(graphics, 350 + 2 * GameScreen.shopStock[this.shopType][this.groupIndex][ShopScreen.stockMenu.selected]);
                    break;
                }
                break;
            }
            case 3: {
                if (this.activeState == this.scriptStep) {
                    if (ShopScreen.mapChanged) {
                        // Same region as the black fill in state 1, but cleared with the panel
                        // fill instead.
                        GameScreen.fillPanelDefaultColor(graphics, 0, ((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 38 - 1, Display2.screenWidth, Display2.screenHeight - 21 - 38 + 1 - (((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 38 - 1) + 1);
                        // Math.min gives the same value as the conditional written out elsewhere.
                        final int min = Math.min(Display2.screenHeight - 21 - 38 + 1 - 38 + 1, 122);
                        GameScreen.drawTextId(graphics, 88, 5, min + 5 + 0 + 7, 6);
                        GameScreen.drawText(graphics, "" + this.basePrice, 0 + Display2.screenWidth - 5, min + 5 + 0 + 7, 10);
                        GameScreen.drawTextId(graphics, 89, 5, min + 5 + 14 + 7, 6);
                        GameScreen.drawText(graphics, "" + GameScreen.countEquipped(GameScreen.shopStock[this.shopType][this.groupIndex][ShopScreen.stockMenu.selected]), 0 + Display2.screenWidth - 5, min + 5 + 14 + 7, 10);
                        this.drawTopBar(graphics, 350 + 2 * GameScreen.shopStock[this.shopType][this.groupIndex][ShopScreen.stockMenu.selected]);
                        ShopScreen.mapChanged = false;
                    }
                    // Repainted every frame, outside the mapChanged block, so the cost stays current
                    // while the selection changes.
                    this.paintCost(graphics, true, GameScreen.shopStock[this.shopType][this.groupIndex][ShopScreen.stockMenu.selected]);
                    paintButtons(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                    for (int k = 0; k < 4; ++k) {
                        GameScreen.spriteCache[GameScreen.gameState.members[k].spriteIndex].drawAnimated(graphics, this.memberColors[k], this.slotIndex, this.slotPositions[k][0], this.slotPositions[k][1], true);
                    }
                    if (this.shopType < 2) {
                        this.paintSlotMarkers(graphics, GameScreen.shopStock[this.shopType][this.groupIndex][ShopScreen.stockMenu.selected]);
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                if (this.activeState == this.scriptStep) {
                    graphics.setColor(0);
                    // Clears only the 38-pixel bottom panel. This runs every frame so the
                    // description never overdraws old text.
                    graphics.fillRect(0, (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122, Display2.screenWidth, 38);
                    if (ShopScreen.mapChanged) {
                        this.drawTitleBar(graphics);
                        ShopScreen.mapChanged = false;
                    }
                    paintButtons(graphics, true);
                    // In sell mode the item comes from party.inventory. Column 0 is the item id
                    // and column 1, used below, is the shown price.
                    this.drawTopBar(graphics, 350 + 2 * GameScreen.gameState.inventory[ShopScreen.sellMenu.selected][0]);
                    break;
                }
                break;
            }
            case 5: {
                if (this.activeState == this.scriptStep) {
                    if (ShopScreen.mapChanged) {
                        graphics.setColor(0);
                        graphics.fillRect(0, ((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 38 - 1, Display2.screenWidth, Display2.screenHeight - 21 - 38 + 1 - (((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 38 - 1) + 1);
                        this.drawTitleBar(graphics);
                        final int listY = Math.min(Display2.screenHeight - 21 - 38 + 1 - 38 + 1, 122);
                        GameScreen.drawTextId(graphics, 88, 5, listY + 5 + 0 + 7, 6);
                        GameScreen.drawText(graphics, "" + GameScreen.gameState.inventory[ShopScreen.sellMenu.selected][1], 0 + Display2.screenWidth - 5, listY + 5 + 0 + 7, 10);
                        GameScreen.drawTextId(graphics, 89, 5, listY + 5 + 14 + 7, 6);
                        GameScreen.drawText(graphics, "" + GameScreen.countEquipped(GameScreen.gameState.inventory[ShopScreen.sellMenu.selected][0]), 0 + Display2.screenWidth - 5, listY + 5 + 14 + 7, 10);
                        this.drawTopBar(graphics, 350 + 2 * GameScreen.gameState.inventory[ShopScreen.sellMenu.selected][0]);
                        ShopScreen.mapChanged = false;
                    }
                    paintButtons(graphics, true);
                    this.paintCost(graphics, false, GameScreen.gameState.inventory[ShopScreen.sellMenu.selected][0]);
                    break;
                }
                break;
            }
            case 6: {
                if (this.activeState == this.scriptStep) {
                    if (ShopScreen.mapChanged) {
                        // The side panel is 80 pixels wide, against the right edge. Its top is
                        // min(screenHeight - 137, 83), so 71 on a 208-pixel screen. It reaches
                        // down to the color bar at screenHeight - 58 inclusive: 80 rows in that
                        // example.
                        GameScreen.drawFramePanel(graphics, Display2.screenWidth - 80, (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83, 80, Display2.screenHeight - 21 - 38 + 1 - ((Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83) + 1);
                        GameScreen.drawFramePanelColored((this.shopType != 3 && this.shopType != 4) ? graphics : graphics, 0, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth, 38, 658100);
                        graphics.setColor(0);
                        graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                        for (int l = 0; l < 4; ++l) {
                            GameScreen.spriteCache[GameScreen.gameState.members[l].spriteIndex].drawAnimated(graphics, this.memberColors[l], this.slotIndex, this.slotPositions[l][0], this.slotPositions[l][1], true);
                        }
                        ShopScreen.mapChanged = false;
                    }
                    paintButtons(graphics, false);
                    break;
                }
                break;
            }
            case 7: {
                if (this.activeState == this.scriptStep) {
                    if (ShopScreen.mapChanged) {
                        GameScreen.drawFramePanel(graphics, Display2.screenWidth - 80, (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83, 80, Display2.screenHeight - 21 - 38 + 1 - ((Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83) + 1);
                        ShopScreen.mapChanged = false;
                    }
                    paintButtons(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                    this.drawTitleBar(graphics);
                    for (int member = 0; member < 4; ++member) {
                        GameScreen.spriteCache[GameScreen.gameState.members[member].spriteIndex].drawAnimated(graphics, this.memberColors[member], this.slotIndex, this.slotPositions[member][0], this.slotPositions[member][1], true);
                    }
                    // The side panel is cleared every frame before the flag lines are listed,
                    // because how many lines there are depends on the selected item.
                    GameScreen.fillPanelDefaultColor(graphics, Display2.screenWidth - 80, (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83, 80, Display2.screenHeight - 21 - 38 + 1 - ((Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83) + 1);
                    // One line per flag bit of the item: low byte and second byte
                    for (int bit = 0; bit < 6; ++bit) {
                        final int flagX = Display2.screenWidth - 80 + 40;
                        final int flagY = ((Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83) + 3;
                        // Bits 0 to 5 of column 9 pick panels 26 to 31, and bits 8 to 13 pick
                        // panels 32 to 37. The shared counter i starts at 0 and grows only for set
                        // bits, so lines stack 14 pixels apart with no gaps. A value of 0x0101,
                        // for example, gives panel 26, then panel 32 one line below.
                        if ((GameScreen.spellRecords[GameScreen.shopStock[this.shopType][this.groupIndex][ShopScreen.stockMenu.selected]][9] & 1 << bit) != 0x0) {
                            GameScreen.drawTextId(graphics, 26 + bit, flagX, flagY + 14 * i, 17);
                            ++i;
                        }
                        if ((GameScreen.spellRecords[GameScreen.shopStock[this.shopType][this.groupIndex][ShopScreen.stockMenu.selected]][9] & 256 << bit) != 0x0) {
                            GameScreen.drawTextId(graphics, 26 + bit + 6, flagX, flagY + 14 * i, 17);
                            ++i;
                        }
                    }
                    // This state uses a second description range, 579 + 2 × item id.
                    this.drawTopBar(graphics, 579 + 2 * GameScreen.shopStock[this.shopType][this.groupIndex][ShopScreen.stockMenu.selected]);
                    break;
                }
                break;
            }
            case 8: {
                if (this.activeState == this.scriptStep) {
                    if (ShopScreen.mapChanged) {
                        GameScreen.fillPanelDefaultColor(graphics, Display2.screenWidth - 80, (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83, 80, Display2.screenHeight - 21 - 38 + 1 - ((Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83) + 1);
                        // Same flag listing as state 7, but done only on a full redraw. i is still
                        // 0 here because only one case runs per call.
                        for (int bit = 0; bit < 6; ++bit) {
                            final int flagX = Display2.screenWidth - 80 + 40;
                            final int flagY = ((Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83) + 3;
                            if ((GameScreen.spellRecords[GameScreen.shopStock[this.shopType][this.groupIndex][ShopScreen.stockMenu.selected]][9] & 1 << bit) != 0x0) {
                                GameScreen.drawTextId(graphics, 26 + bit, flagX, flagY + 14 * i, 17);
                                ++i;
                            }
                            if ((GameScreen.spellRecords[GameScreen.shopStock[this.shopType][this.groupIndex][ShopScreen.stockMenu.selected]][9] & 256 << bit) != 0x0) {
                                GameScreen.drawTextId(graphics, 26 + bit + 6, flagX, flagY + 14 * i, 17);
                                ++i;
                            }
                        }
                        this.drawTitleBar(graphics);
                        this.drawTopBar(graphics, 579 + 2 * GameScreen.shopStock[this.shopType][this.groupIndex][ShopScreen.stockMenu.selected]);
                        ShopScreen.mapChanged = false;
                    }
                    paintButtons(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                    for (int member = 0; member < 4; ++member) {
                        GameScreen.spriteCache[GameScreen.gameState.members[member].spriteIndex].drawAnimated(graphics, this.memberColors[member], this.slotIndex, this.slotPositions[member][0], this.slotPositions[member][1], true);
                    }
                    // Marks the slot at GameScreen.memberIndex, 12 pixels to the left of it. That
                    // index must be between 0 and 3.
                    GameScreen.highlightSprite.drawCellAt(graphics, 0, this.slotPositions[GameScreen.memberIndex][0] - 12, this.slotPositions[GameScreen.memberIndex][1] + 0 + 5);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        // The header is drawn last, after any state, so nothing in the body covers it.
        GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 24);
        GameScreen.drawTextId(graphics, 60 + this.displayStep, 5, 12, 6);
    }

    
    /**
     * Paints the phase n. On a full redraw the background depends on shopType: for shopType 0,
     * phases 3 and 5 draw no background.
     */
    private void paintPhase(final Graphics graphics, final int n) {
        if (GameScreen.needRepaint) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
            graphics.setColor(16777215);
            switch (this.shopType) {
                case 0: {
                    switch (n) {
                        case 3:
                        case 5: {
                            break;
                        }
                        case 7: {
                            GameScreen.drawTopBar(graphics);
                            break;
                        }
                        default: {
                            this.paintMain(graphics);
                            break;
                        }
                    }
                    break;
                }
                default: {
                    this.paintStatus(graphics);
                    break;
                }
            }
            GameScreen.needRepaint = false;
        }
        // slotIndex cycles from 0 to 99 and advances once per paint. Its parity drives the cursor
        // blink, so the wrap value must stay even or the blink skips a beat.
        ++this.slotIndex;
        if (this.slotIndex >= 100) {
            this.slotIndex = 0;
        }
        switch (n) {
            case 0: {
                return;
            }
            case 1: {
                if (this.shopType == 0 && ShopScreen.mapChanged) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                    graphics.setColor(16777215);
                    this.paintMain(graphics);
                    ShopScreen.mapChanged = false;
                }
                if (this.shopType != 0) {
                    graphics.setColor(0);
                    graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                    for (int j = 0; j < 4; ++j) {
                        GameScreen.spriteCache[GameScreen.gameState.members[j].spriteIndex].drawAnimated(graphics, this.memberColors[j], this.slotIndex, this.slotPositions[j][0], this.slotPositions[j][1], true);
                    }
                    // Blinking cursor on the selected slot
                    if (this.slotIndex % 2 == 0) {
                        // itemList[listCursor] must be a slot index from 0 to 3. Here the cursor is
                        // 16 pixels to the left of the slot, 4 pixels further out than in phase
                        // 10.
                        GameScreen.highlightSprite.drawCellAt(graphics, 0, this.slotPositions[this.itemList[GameScreen.listCursor]][0] - 16, this.slotPositions[this.itemList[GameScreen.listCursor]][1] + 0 + 5);
                    }
                }
                ShopScreen.choiceMenu.paint(graphics);
                // shopType 0 uses the plain header. The other values lay out the header through
                // the text box.
                if (this.shopType == 0) {
                    GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 24);
                    GameScreen.drawTextId(graphics, 60 + this.displayStep, 5, 12, 6);
                    return;
                }
                GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 24);
                Display2.drawTextBox(graphics, 60 + this.displayStep, 5, 0, Display2.screenWidth - 10 - 0, 24, 0, 6);
                return;
            }
            case 2: {
                ShopScreen.choiceMenu.paint(graphics);
                GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 24);
                GameScreen.drawTextId(graphics, 60 + this.displayStep, 5, 12, 6);
                return;
            }
            case 4: {
                GameScreen.drawTopBar(graphics);
                GameScreen.drawMainPanel(graphics);
                return;
            }
            case 6:
            case 20: {
                GameScreen.drawTopBar(graphics);
                GameScreen.drawMainPanel(graphics);
                return;
            }
            case 7: {
                if (ShopScreen.mapChanged) {
                    GameScreen.drawTopBar(graphics);
                    ShopScreen.mapChanged = false;
                }
                // Clears the text area left of the 80-pixel side column down to panelY. The
                // wrapped text shows 1 + subState, so a subState of 0 is shown as 1.
                GameScreen.fillPanelDefaultColor(graphics, 0, 0, Display2.screenWidth - 80, GameScreen.panelY);
                Display2.drawTextBox(graphics, Display2.encodeText(GameScreen.getString(85) + " " + (1 + this.subState) + "\n" + GameScreen.getString(92)), 0, 0, Display2.screenWidth - 80, GameScreen.panelY, 0, 3);
                GameScreen.drawFramePanel(graphics, Display2.screenWidth - 80, 38, 80, 0 + GameScreen.panelY - 38);
                return;
            }
            case 8:
            case 9: {
                graphics.setColor(0);
                graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                this.renderScene(graphics);
                this.drawShip(graphics);
                this.drawPrompt(graphics);
                this.drawAirship(graphics);
                // Black border closing in from all four sides
                graphics.fillRect(0, 0, Display2.screenWidth, this.animStep * 4);
                graphics.fillRect(0, Display2.screenHeight - this.animStep * 4, Display2.screenWidth, this.animStep * 4);
                graphics.fillRect(0, this.animStep * 4, this.animStep * 4, Display2.screenHeight - this.animStep * 8);
                graphics.fillRect(Display2.screenWidth - this.animStep * 4, this.animStep * 4, this.animStep * 4, Display2.screenHeight - this.animStep * 8);
                // While busy, the overlay replaces the header and the white color is restored for
                // later text.
                if (this.isCutsceneActive()) {
                    this.drawPhaseOverlay(graphics);
                    graphics.setColor(GameScreen.packColor(255, 255, 255));
                    return;
                }
                // The header is clipped to the area inside the border. The full-screen clip is
                // restored afterwards so other painting is not cut off.
                graphics.setClip(this.animStep * 4, this.animStep * 4, Display2.screenWidth - this.animStep * 8, Display2.screenHeight - this.animStep * 4);
                GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 24);
                GameScreen.drawTextId(graphics, 60 + this.displayStep, 5, 12, 6);
                // Restores the full-screen clip.
                graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;
            }
            case 10: {
                if (this.shopType == 1 && ShopScreen.mapChanged) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                    graphics.setColor(16777215);
                    this.paintStatus(graphics);
                    ShopScreen.mapChanged = false;
                }
                this.drawTitleBar(graphics);
                graphics.setColor(0);
                graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                for (int i = 0; i < 4; ++i) {
                    GameScreen.spriteCache[GameScreen.gameState.members[i].spriteIndex].drawAnimated(graphics, this.memberColors[i], this.slotIndex, this.slotPositions[i][0], this.slotPositions[i][1], true);
                }
                // Phase 10 checks itemList for null before drawing the cursor; phase 1 does not.
                if (this.itemList != null) {
                    GameScreen.highlightSprite.drawCellAt(graphics, 0, this.slotPositions[this.itemList[GameScreen.listCursor]][0] - 12, this.slotPositions[this.itemList[GameScreen.listCursor]][1] + 0 + 5);
                }
                GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 24);
                Display2.drawTextBox(graphics, 60 + this.displayStep, 5, 0, Display2.screenWidth - 10 - 0, 24, 0, 6);
                return;
            }
            case 11: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                // Shows the chosen member alone. The sprite is centered horizontally at a quarter
                // of the screen height, with CardBattleScreen.stepCounter drawn 24 pixels below.
                final int member = this.itemList[GameScreen.listCursor];
                final SpriteSheet2 sheet = GameScreen.spriteCache[GameScreen.gameState.members[member].spriteIndex];
                final int spriteX = (Display2.screenWidth - sheet.getEntryFrameWidth(this.memberColors[member], 0)) / 2;
                final int spriteY = Display2.screenHeight / 4;
                GameScreen.spriteCache[GameScreen.gameState.members[member].spriteIndex].drawAnimated(graphics, this.memberColors[member], this.slotIndex, spriteX, spriteY, true);
                GameScreen.mapSprite.drawFrame(graphics, 1, CardBattleScreen.stepCounter, Display2.screenWidth / 2, spriteY + 24);
                break;
            }
            default: {
                break;
            }
        }
    }

    
    /**
     * Shared background for the mode screens. The color bar sits at screenHeight - 58, and the
     * overlay cell is chosen by shopType.
     */
    private void paintBase(final Graphics graphics) {
        GameScreen.drawTintedPanel(graphics, 0, 23, 80, 24, 150, 10, 150);
        GameScreen.drawFramePanelColored((this.shopType != 3 && this.shopType != 4) ? graphics : graphics, 0, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth, 38, 658100);
        this.drawTitleBar(graphics);
        this.activeOverlay.drawCellAt(graphics, this.shopType, 10, 57);
        for (int i = 0; i < 4; ++i) {
            GameScreen.spriteCache[GameScreen.gameState.members[i].spriteIndex].drawAnimated(graphics, this.memberColors[i], this.slotIndex, this.slotPositions[i][0], this.slotPositions[i][1], true);
        }
    }

    
    /**
     * Each shopType from 0 to 5 picks its own label panel (98 to 103), sprite layer and tint.
     * Every branch ends by setting white so later text draws in white.
     */
    private void paintMode(final Graphics graphics) {
        this.paintBase(graphics);
        switch (this.shopType) {
            case 0: {
                GameScreen.drawTextId(graphics, 98, 40, 35, 3);
                this.drawFrameStyle(graphics, 0, 43, 55, 200, 200, 200);
                graphics.setColor(GameScreen.packColor(255, 255, 255));
                break;
            }
            case 1: {
                GameScreen.drawTextId(graphics, 99, 40, 35, 3);
                this.drawFrameStyle(graphics, 0, 43, 55, 220, 220, 100);
                graphics.setColor(GameScreen.packColor(255, 255, 255));
                break;
            }
            case 2: {
                GameScreen.drawTextId(graphics, 100, 40, 35, 3);
                this.drawFrameStyle(graphics, 1, 43, 55, 200, 100, 10);
                graphics.setColor(GameScreen.packColor(255, 255, 255));
                break;
            }
            case 3: {
                GameScreen.drawTextId(graphics, 101, 40, 35, 3);
                this.drawFrameStyle(graphics, 1, 43, 55, 200, 150, 250);
                graphics.setColor(GameScreen.packColor(255, 255, 255));
                break;
            }
            case 4: {
                GameScreen.drawTextId(graphics, 102, 40, 35, 3);
                this.drawFrameStyle(graphics, 1, 43, 55, 220, 220, 250);
                graphics.setColor(GameScreen.packColor(255, 255, 255));
                break;
            }
            case 5: {
                GameScreen.drawTextId(graphics, 103, 40, 35, 3);
                this.drawFrameStyle(graphics, 3, 43, 55, 220, 220, 250);
                graphics.setColor(GameScreen.packColor(255, 255, 255));
                break;
            }
            default: {
                graphics.setColor(GameScreen.packColor(255, 255, 255));
                break;
            }
        }
    }

    
    /**
     * Builds the choice list. A shopType above 2, other than 5, gets two entries (96 and 91); the
     * rest get three (96, 97 and 91). Entry 91 always comes last.
     */
    private void loadMenuData() {
        byte[][] tex;
        if (this.shopType > 2 && this.shopType != 5) {
            tex = new byte[2][];
            tex[0] = Display2.getText(96);
        }
        else {
            tex = new byte[3][];
            tex[0] = Display2.getText(96);
            tex[1] = Display2.getText(97);
        }
        tex[tex.length - 1] = Display2.getText(91);
        // Bounds are updated before the new texts are set, and the list is laid out again last.
        // The selection, scroll and row count are reset so an old index cannot point past a
        // shorter list, nor a service's two rows cut this one.
        this.updateButtonBounds();
        ShopScreen.choiceMenu.itemTexts = tex;
        ShopScreen.choiceMenu.selected = 0;
        ShopScreen.choiceMenu.scrollRow = 0;
        ShopScreen.choiceMenu.visibleRows = 0;
        ShopScreen.choiceMenu.relayout();
    }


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
        // Each column's shade level from colorCycle scales the colour. The division runs before
        // the multiply, so any channel under 10 gives 0. For example, red 250 at level 9 gives 25
        // * 9 = 225.
        int brightness = colorCycle[col];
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
      int outerR = 7 * (red / 10);
      int outerG = 7 * (green / 10);
      int outerB = 7 * (blue / 10);

      // Outer rectangle
      g.setColor(packColor(outerR, outerG, outerB));
      g.drawRect(x + 1, y + 55 + 4, 13, 4);

      // Inner rectangle
      int innerR = 4 * (red / 10);
      int innerG = 4 * (green / 10);
      int innerB = 4 * (blue / 10);
      g.setColor(packColor(innerR, innerG, innerB));
      g.drawRect(x + 2, y + 55 + 5, 11, 2);

      // Middle highlight line
      int highlightR = 8 * (red / 10);
      int highlightG = 8 * (green / 10);
      int highlightB = 8 * (blue / 10);
      g.setColor(packColor(highlightR, highlightG, highlightB));
      g.drawLine(x + 3, y + 55 + 6, x + 12, y + 55 + 6);

      // Top edge line
      int edgeR = 5 * (red / 10);
      int edgeG = 5 * (green / 10);
      int edgeB = 5 * (blue / 10);
      g.setColor(packColor(edgeR, edgeG, edgeB));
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
    switch (shopType) {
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

    if (itemId >= 48) {
      // ---- Items from 48 on ----

      for (int ci = 0; ci < 4; ci++) {
        // Items from 48 on use armorRecords row itemId - 48. A character is marked only if its class
        // mask shares a bit with the item's mask.
        if ((armorRecords[itemId - 48][0] & gameState.members[ci].getClassMask()) != 0) {
          // The id range picks the slot passed to the calc methods: 49-64 slot 3, 65-73 slot 1,
          // 74-80 slot 2, 81-88 slot 4.
          if (itemId >= 49 && itemId <= 64) {
            deltaValues[0] = calcDefenseWith(ci, 3, (byte) (itemId - 48));
            deltaValues[1] = calcEvasionWith(ci, 3, (byte) (itemId - 48));
          } else if (itemId >= 65 && itemId <= 73) {
            deltaValues[0] = calcDefenseWith(ci, 1, (byte) (itemId - 48));
            deltaValues[1] = calcEvasionWith(ci, 1, (byte) (itemId - 48));
          } else if (itemId >= 74 && itemId <= 80) {
            deltaValues[0] = calcDefenseWith(ci, 2, (byte) (itemId - 48));
            deltaValues[1] = calcEvasionWith(ci, 2, (byte) (itemId - 48));
          } else if (itemId >= 81 && itemId <= 88) {
            deltaValues[0] = calcDefenseWith(ci, 4, (byte) (itemId - 48));
            deltaValues[1] = calcEvasionWith(ci, 4, (byte) (itemId - 48));
          }
          // Only the attack value with the item decides the marker. The defence value is computed
          // but not compared.
          if (deltaValues[0] < calcDefense(ci)) {
            // Markers sit 8 pixels left of and 12 pixels below the portrait's slot position.
            arrowSprite.drawCellInternal(graphics, 25,
                slotPositions[ci][0] - 8, slotPositions[ci][1] + 12,
                0, false);
          } else if (deltaValues[0] > calcDefense(ci)) {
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
    } else if (itemId >= 7) {
      // ---- Items 7 to 47 ----

      for (int ci = 0; ci < 4; ci++) {
        // Items 7 to 47 use weaponRecords row itemId - 7, so item 8 reads row 1. The class mask is
        // in column 2.
        if ((weaponRecords[itemId - 7][2] & gameState.members[ci].getClassMask()) != 0) {
          deltaValues[0] = calcAttack(ci, (byte) (itemId - 7));
          deltaValues[1] = calcHitRate(ci, (byte) (itemId - 7));
          // Here only the magic defence value with the item decides the marker.
          if (deltaValues[0] < getAttack(ci)) {
            arrowSprite.drawCellInternal(graphics, 25,
                slotPositions[ci][0] - 8, slotPositions[ci][1] + 12,
                0, false);
          } else if (deltaValues[0] > getAttack(ci)) {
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

  private void paintMain(Graphics graphics) {

    // While busy, only the saved screen image and the phase overlay are shown. The clip is reset
    // to the full screen first, so the overlay is not cut off.
    if (isCutsceneActive()) {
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
    drawTextId(graphics, 93, 40, 35, 3);

    drawTitleBar(graphics);

    // ---- Bottom bar and right side panel ----
    drawFramePanel(graphics, 0, footerY, Display2.screenWidth, 38);

    // The side panel here starts at fixed row 83 rather than the capped sideY used by paintStatus
    // and paintFooter.
    drawFramePanel(graphics, Display2.screenWidth - 80, 83,
        80, footerY - 83 + 1);

    // Text baselines sit 5 + 7 pixels below a panel's top edge. Later lines step down by 14
    // pixels.
    drawTextId(graphics, 94, 5, footerY + 5 + 7, 6);

    // Price: "<price> <currency>"
    drawText(graphics,
        servicePrices[groupIndex][shopType] + " " + getString(44),
        Display2.screenWidth - 80 + 1 - 5,
        listY + 5 + 7,
        10);

    // This is the shaded style 1 column with a base at 43,55, tinted 250,150,100.
    drawFrameStyle(graphics, 1, 43, 55, 250, 150, 100);
    // ---- Character sprites ----
    for (int ci = 0; ci < 4; ci++) {
      spriteCache[gameState.members[ci].spriteIndex].drawAnimated(graphics,
          memberColors[ci], slotIndex, slotPositions[ci][0], slotPositions[ci][1], true);
    }

    // Overlay cells for the pages start at cell 6.
    activeOverlay.drawCellAt(graphics, shopType + 6, 10, 57);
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
    drawTextId(graphics, 95, 40, 35, 3);
    drawTitleBar(graphics);

    drawFramePanel(graphics,
          0, footerY, Display2.screenWidth, 38);

    drawFramePanel(graphics, 0, listY, Display2.screenWidth - 80 + 1, footerY - listY + 1);
    drawFramePanel(graphics, Display2.screenWidth - 80, sideY, 80, footerY - sideY + 1);

    // In this view the price is one 14 pixel row lower than in paintMain.
    drawText(graphics,
        servicePrices[groupIndex][shopType] + " " + getString(44),
        Display2.screenWidth - 80 + 1 - 5,
        listY + 5 + 14 + 7,
        10);

    activeOverlay.drawCellAt(graphics, shopType + 6, 10, 57);
    for (int ci = 0; ci < 4; ci++) {
      spriteCache[gameState.members[ci].spriteIndex].drawAnimated(graphics,
            memberColors[ci], slotIndex, slotPositions[ci][0], slotPositions[ci][1], true);
    }

  }

  private void paintCost(Graphics graphics, boolean isBuy, int item) {
    /**
     * Bottom panel: item label, quantity and total price.
     * Selling pays half the price.
     */
    int footerY = Display2.screenHeight - 21 - 38 + 1;
    int listY = Math.min(footerY - 38 + 1, 122);

    fillPanelDefaultColor(graphics,
        0, listY + 38 - 1,
        Display2.screenWidth,
        footerY - (listY + 38 - 1) + 1);

    // Item labels are every second string id, starting at 349.
    drawTextId(graphics,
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
          (pressCount * itemRecords[item][0]) + " " + getString(44),
          Display2.screenWidth - 5,
          listY + 38 - 1 + 5 + 14 + 7,
          10);
    } else {
      // Selling halves the unit price before multiplying, so odd prices round down per unit. For
      // example, price 75 and 3 pieces gives 37 * 3 = 111.
      drawText(graphics,
          (pressCount * (itemRecords[item][0] / 2)) + " " + getString(44),
          Display2.screenWidth - 5,
          listY + 38 - 1 + 5 + 14 + 7,
          10);
    }

  }

  private void initButtons() {
    choiceMenu = new PagedMenu();
    choiceMenu.columns = 1;
    choiceMenu.visible = true;
    // The choice menu is 38 pixels tall on page type 1 and 52 on the others.
    choiceMenu.setContent(
        Display2.screenWidth - 80,
        46,
        80,
        (shopType == 1)
            ? 38
            : 52,
        true,
        null,
        null);

    stockMenu = new PagedMenu();
    stockMenu.columns = 1;
    stockMenu.bordered = true;
    stockMenu.rowHeight = 14;

    int footerY = Display2.screenHeight - 21 - 38 + 1;
    int listY = Math.min(footerY - 38 + 1, 122);

    sellMenu = new PagedMenu();
    sellMenu.setContent(
        0,
        listY + 38 - 1,
        Display2.screenWidth,
        footerY - (listY + 38 - 1) + 1,
        true,
        null,
        null);
    // This menu starts hidden. paintButtons paints it in place of stockMenu when selling.
    sellMenu.visible = false;
    sellMenu.columns = 1;
    sellMenu.rowHeight = 14;
  }

  private static void paintButtons(Graphics graphics, boolean selling) {
    // The choice menu is always painted. The second menu depends on selling.
    choiceMenu.paint(graphics);
    (selling ? sellMenu : stockMenu).paint(graphics);
  }

    public static int delayTicks;

    public int sequenceStep;

    private void initPhase() {
        int selectorX;
        int selectorY;
        // States 0, 1 and 6 put the selector hint at row 91; other states use row 150, or hide it
        // with -2 when afterState is 1.
        if (this.activeState != 1 && this.activeState != 6 && this.activeState != 0) {
            if (this.afterState == 1) {
                selectorX = -2;
                selectorY = -2;
            } else {
                selectorX = 149;
                selectorY = 150;
            }
        } else {
            selectorX = 149;
            selectorY = 91;
        }
        GameScreen.setHints(selectorX, selectorY);
        switch (this.activeState) {
            case 4: {
                sellMenu.visible = true;
                // One row for every inventory slot, so row indexes stay the same as slot indexes
                // even when a slot is empty.
                byte[][] itemNames = new byte[GameScreen.gameState.inventory.length][];
                byte[][] itemNumbers = new byte[GameScreen.gameState.inventory.length][];
                int[] itemAvailabilities = new int[GameScreen.gameState.inventory.length];
                int i = 0;
                while (i < itemNames.length) {
                    itemAvailabilities[i] = -1;
                    // A slot whose count (index 1) is zero gets empty texts and keeps icon -1.
                    if (GameScreen.gameState.inventory[i][1] != 0) {
                        char iconIndex;
                        if ((iconIndex = GameScreen.itemRecords[GameScreen.gameState.inventory[i][0]][2]) != 0xFF) {
                            itemAvailabilities[i] = iconIndex;
                        }
                        // Names are stored two ids apart starting at 349; for example item 5 reads
                        // text 359.
                        itemNames[i] = Display2.getText(349 + 2 * GameScreen.gameState.inventory[i][0]);
                        itemNumbers[i] = Display2.encodeText(String.valueOf(GameScreen.gameState.inventory[i][1]));
                    } else {
                        itemNames[i] = Display2.encodeText("");
                        itemNumbers[i] = Display2.encodeText("");
                    }
                    ++i;
                }
                sellMenu.itemTexts = itemNames;
                sellMenu.rightTexts = itemNumbers;
                sellMenu.icons = itemAvailabilities;
                sellMenu.visibleRows = 0;
                // The list region starts at 38 plus the smaller of the space left above the bottom
                // bar and 122, and runs down to the bar's top edge; with a height of 240 that
                // gives 38 + 122 - 1 = 159 and a height of 182 - 159 + 1 = 24.
                sellMenu.setBounds(0, 38 + (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) - 1, Display2.screenWidth, Display2.screenHeight - 21 - 38 + 1 - (38 + (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) - 1) + 1);
                sellMenu.layout(false);
                // Centering is only applied when the rows do not all fit into the visible area.
                if (sellMenu.visibleRows < sellMenu.getRowCount()) {
                    sellMenu.centerContent(true, false);
                }
                choiceMenu.compact = false;
                choiceMenu.cursor = choiceMenu.selected;
                sellMenu.compact = true;
                break;
            }
            case 1: {
                choiceMenu.cursor = -1;
                choiceMenu.compact = true;
                stockMenu.setContent(0, 38 + (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) - 1, Display2.screenWidth, Display2.screenHeight - 21 - 38 + 1 - (38 + (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) - 1) + 1, true, null, null);
                sellMenu.visible = false;
                sellMenu.selected = 0;
                stockMenu.selected = 0;
                break;
            }
            case 2: {
                stockMenu.visible = true;
                choiceMenu.compact = false;
                choiceMenu.cursor = choiceMenu.selected;
                // Column 5 of the dialog row holds the entry count, so at most five entries
                // (columns 0 to 4) are read; a larger count would read past the item columns.
                byte[][] itemNames = new byte[GameScreen.shopStock[this.shopType][this.groupIndex][5]][];
                byte[][] itemNumbers = new byte[itemNames.length][];
                int i = 0;
                while (i < itemNames.length) {
                    itemNames[i] = Display2.getText(349 + 2 * GameScreen.shopStock[this.shopType][this.groupIndex][i]);
                    itemNumbers[i] = Display2.encodeText(String.valueOf((int) GameScreen.itemRecords[GameScreen.shopStock[this.shopType][this.groupIndex][i]][0]));
                    ++i;
                }
                stockMenu.rightTexts = itemNumbers;
                stockMenu.visibleRows = 0;
                stockMenu.setBounds(0, 38 + (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) - 1, Display2.screenWidth, Display2.screenHeight - 21 - 38 + 1 - (38 + (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) - 1) + 1);
                stockMenu.bordered = true;
                stockMenu.itemTexts = itemNames;
                stockMenu.layout(false);
                if (stockMenu.visibleRows < stockMenu.getRowCount()) {
                    stockMenu.centerContent(true, false);
                }
                stockMenu.compact = true;
                break;
            }
            case 7: {
                choiceMenu.compact = false;
                choiceMenu.cursor = choiceMenu.selected;
                stockMenu.compact = true;
                stockMenu.cursor = -1;
                byte[][] itemNames = new byte[GameScreen.shopStock[this.shopType][this.groupIndex][5]][];
                byte[][] itemNumbers = new byte[itemNames.length][];
                int i = 0;
                while (i < itemNames.length) {
                    itemNames[i] = Display2.getText(578 + 2 * GameScreen.shopStock[this.shopType][this.groupIndex][i]);
                    // The right text is string 41, then a level of ((id - 1) mod 32) / 4 + 1, then
                    // field 10 of spellRecords; for example id 13 gives level 4.
                    itemNumbers[i] = Display2.encodeText(new StringBuffer().append(GameScreen.getString(41)).append((GameScreen.shopStock[this.shopType][this.groupIndex][i] - 1) % 32 / 4 + 1).append("   ").append(Integer.toString(GameScreen.spellRecords[GameScreen.shopStock[this.shopType][this.groupIndex][i]][10])).toString());
                    ++i;
                }
                stockMenu.itemTexts = itemNames;
                stockMenu.rightTexts = itemNumbers;
                stockMenu.visibleRows = 0;
                // Unlike state 2, this list starts directly at the clamped offset and stops 80
                // pixels short of the right edge, leaving the column where the money panel and
                // choice menu sit.
                stockMenu.setBounds(0, Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122, Display2.screenWidth - 80 + 1, Display2.screenHeight - 21 - 38 + 1 - (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) + 1);
                stockMenu.bordered = true;
                stockMenu.itemTexts = itemNames;
                stockMenu.layout(false);
                if (stockMenu.visibleRows < stockMenu.getRowCount()) {
                    stockMenu.centerContent(true, false);
                }
                break;
            }
            case 8: {
                stockMenu.compact = false;
                stockMenu.cursor = stockMenu.selected;
                break;
            }
            case 3: {
                stockMenu.visible = false;
                break;
            }
            case 5: {
                sellMenu.visible = false;
                break;
            }
            case 6: {
                choiceMenu.cursor = -1;
                choiceMenu.compact = true;
                stockMenu.setContent(0, Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122, Display2.screenWidth - 80 + 1, Display2.screenHeight - 21 - 38 + 1 - (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) + 1, true, null, null);
                sellMenu.visible = false;
                break;
            }
            case 0: {
                break;
            }
        }
    }

    private void drawTitleBar(Graphics graphics) {
        // Both branches draw the same panel, so the condition currently changes nothing.
        if (this.eventState == 9 && this.shopType == 1) {
            GameScreen.drawTintedPanel(graphics, Display2.screenWidth - 80, 23, 80, 24, 10, 120, 40);
        } else {
            GameScreen.drawTintedPanel(graphics, Display2.screenWidth - 80, 23, 80, 24, 10, 120, 40);
        }
        // The money text is right-aligned at 5 pixels inside the 80-pixel panel.
        GameScreen.drawText(graphics, new StringBuffer().append(GameScreen.gameState.money).append(" ").append(GameScreen.getString(44)).toString(), Display2.screenWidth - 80 + 80 - 5, 35, 10);
    }

    private void drawTopBar(Graphics graphics, int messageId) {
        // Both branches are the same; the frame always sits directly above the 21-pixel footer.
        if (this.shopType == 3 || this.shopType == 4) {
            GameScreen.drawFramePanelColored(graphics, 0, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth, 38, 658100);
        } else {
            GameScreen.drawFramePanelColored(graphics, 0, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth, 38, 658100);
        }
        switch (this.shopType) {
            case 0: 
            case 1: 
            case 2: 
            case 5: {
                GameScreen.drawBar(graphics, 0, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth, 38, 658100);
                Display2.drawTextBox(graphics, messageId, 5, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth - 10, 38, 0, 6);
                break;
            }
            case 3: 
            case 4: {
                GameScreen.drawBar(graphics, 0, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth, 38, 658100);
                Display2.drawTextBox(graphics, messageId, 5, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth - 10, 38, 0, 6);
            }
        }
    }

    private void drawFrame(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        graphics.setColor(0xFFFFFF);
        this.paintMode(graphics);
        this.paintFooter(graphics);
    }

    private void updateButtonBounds() {
        if (choiceMenu == null) {
            return;
        }
        int menuHeight;
        // The choice menu is only resized for action types 9 and 8; for any other type the bounds
        // are left unchanged.
        if (this.eventState == 9) {
            if (this.shopType == 1 || this.shopType == 0) {
                menuHeight = 38;
            } else {
                menuHeight = 52;
            }
        } else {
            if (this.eventState != 8) return;
            if (this.shopType == 3 || this.shopType == 4) {
                menuHeight = 38;
            } else {
                menuHeight = 52;
            }
        }
        choiceMenu.setBoundsWithLayout(Display2.screenWidth - 80, 46, 80, menuHeight);
    }

    @Override
    public final int getScreenId() {
        // While the overlay timer runs, every tick returns -1 without running the state machine;
        // state is released on the tick where the timer reaches 1.
        if (GameScreen.localeReloadTimer > 0) {
            if (GameScreen.localeReloadTimer == 1) {
                this.releaseState();
            }
            --GameScreen.localeReloadTimer;
            return -1;
        }
        // Keys 2048 and 1024 switch options only in view and battle states, or in the main state
        // when no script action or scene blocks them.
        if (this.currentValue == 8 || this.currentValue == 11 || this.currentValue == 16 || this.currentValue == 5 && this.battleScene.isFinished() || this.currentValue == 2 && this.inputLocked && this.sequenceStep == 0 && this.eventState != 6 && (this.eventState != 9 || this.actionIndex != 9) && !(this.isScene(3) || this.isScene(2))) {
            if (Display2.isKeyPressed(2048L, 2048L)) {
                GameScreen.cycleSoundOption();
            }
            if (Display2.isKeyPressed(1024L, 1024L)) {
                GameScreen.toggleVibration();
            }
        }
        // While delayTicks counts down, the screen stays paused and repaints every tick.
        if (delayTicks > 0) {
            mapChanged = true;
            GameScreen.needRepaint = true;
            --delayTicks;
        }
        // Each case sets targetValue as the next state; syncValue at the end of the method is
        // expected to apply it.
        switch (this.currentValue) {
            case 0: {
                Display2.beginLoading();
                GameScreen.setHints(-1, -1);
                GameScreen.loadStep = 0;
                mapMusic = -1;
                this.targetValue = 25;
                break;
            }
            case 1: {
                GameScreen.setHints(-1, 154);
                this.markCacheStale();
                if (this.gameMenu != null) {
                    this.gameMenu.onEnter();
                }
                this.gameMenu = null;
                this.animFrame = this.inputLocked ? 0 : 2;
                System.gc();
                Display2.resetInput(true);
                this.targetValue = 2;
                break;
            }
            case 6: {
                Display2.resetInput(true);
                this.targetValue = 2;
                this.resetTileIndices();
                this.effectVisible = false;
                this.markCacheStale();
                System.gc();
                break;
            }
            case 7: {
                GameScreen.setHints(-2, -2);
                this.targetValue = 21;
                break;
            }
            case 25: {
                this.createImages();
                this.targetValue = 23;
                break;
            }
            case 23: {
                if (!this.updateLoad()) break;
                this.targetValue = 1;
                Display2.endLoading();
                break;
            }
            case 14: {
                this.resetTileIndices();
                GameScreen.stopSounds(0);
                GameScreen.setHints(-1, -1);
                this.targetValue = 15;
                GameScreen.loadStep = 0;
                Display2.beginLoading();
                this.releaseResources();
                System.gc();
                break;
            }
            // Falls through into state 30 on purpose, so the wait counter starts in the same tick.
            case 12: {
                ResourceReader.open("c", 28, GameScreen.cPackOffsets);
                this.ballSprite = GameScreen.loadSprite(68, 10, 11);
                ResourceReader.close();
                this.computeLayout();
                this.resetTileIndices();
                GameScreen.stopSounds(0);
                this.targetValue = 30;
            }
            case 30: {
                // Waits until stripeWidth reaches 5 (20 / 4); state 12 does not reset it, so it
                // relies on callers having set it, for example to -2 in state 24.
                if (this.stripeWidth >= 20 / 4) {
                    GameScreen.gameState.flags[35] = true;
                    this.frameCount = 0;
                    Display2.openTextBank(2);
                    // battleGroup equal to 123 selects the alternate text, sprite color and music
                    // throughout this screen.
                    if (this.battleGroup == 123) {
                        this.frameTimer = 348;
                        this.ballSprite.palette = 1;
                    } else {
                        this.frameTimer = 347;
                        this.ballSprite.palette = 0;
                    }
                    this.ballSprite.tintPalette(0, 0, 0, 0);
                    // The scroll length in pixels is the row height times the line count of the
                    // text wrapped at screen width.
                    this.frameDelay = GameScreen.getRowSpan() * Display2.countLines(this.frameTimer, Display2.screenWidth);
                    GameScreen.setHints(-1, 152);
                    backColor = 0;
                    this.targetValue = 11;
                }
                ++this.stripeWidth;
                break;
            }
            case 13: {
                Display2.closeTextBank(2);
                this.ballSprite = null;
                GameScreen.setHints(-1, -1);
                GameScreen.stopSounds(0);
                if (this.battleGroup == 123) {
                    this.frameCount = 26;
                    this.targetValue = 22;
                    break;
                }
                GameScreen.playSound(0, 3);
                this.targetValue = 1;
                break;
            }
            // Falls through into state 50 so the chosen cursorRow is handled at once.
            case 3: {
                GameScreen.stopSounds(0);
                this.cursorRow = 200;
                this.resetTileIndices();
                if (this.runEffectStart()) {
                    this.effectStep = 0;
                    this.cursorRow = 100;
                }
                this.targetValue = 50;
            }
            case 50: {
                switch (this.cursorRow) {
                    case 100: {
                        if (!this.checkFacingInteract()) break;
                        this.cursorRow = 200;
                        this.npcBubbleSprite = null;
                        break;
                    }
                    // Falls out of the inner switch; the case then breaks.
                    case 200: {
                        this.stripeWidth = -2;
                        BattleScene.musicId = this.battleGroup == 123 ? 21 : 15;
                        this.targetValue = 4;
                        GameScreen.setHints(-1, -1);
                    }
                }
                break;
            }
            case 4: {
                if (this.stripeWidth >= 5) {
                    // A queued battle (battleQueued) uses the stored battleStage and battleGroup; otherwise
                    // terrain and a random tile type decide the battle.
                    this.battleScene.setStage(this.battleQueued ? this.battleStage : this.terrainClass(), this.battleQueued ? this.battleGroup : this.randomTileType());
                    this.battleQueued = false;
                    this.targetValue = 51;
                    Display2.beginLoading();
                    this.battleScene.load(0, -1);
                }
                ++this.stripeWidth;
                break;
            }
            // Load state -2 retries; 0 moves to battle and falls through to end loading; 2 only
            // ends loading.
            case 51: {
                switch (BattleScene.getLoadState()) {
                    case -2: {
                        this.battleScene.load(0, -1);
                        break;
                    }
                    case 0: {
                        GameScreen.setHints(-2, -2);
                        this.animFrame = 0;
                        System.gc();
                        this.targetValue = 5;
                    }
                    case 2: {
                        Display2.endLoading();
                    }
                }
                break;
            }
            case 5: {
                int newState;
                if ((newState = this.battleScene.getScreenId()) == 1) {
                    GameScreen.stopSounds(0);
                    this.targetValue = 24;
                    GameScreen.loadStep = 0;
                    Display2.beginLoading();
                    break;
                }
                if (newState != 2) break;
                this.targetValue = 17;
                break;
            }
            case 21: {
                this.resetTileIndices();
                GameScreen.stopSounds(0);
                this.gameMenu = new CardBattleScreen();
                this.gameMenu.initState();
                this.gameMenu.getScreenId();
                System.gc();
                this.targetValue = 8;
                GameScreen.assignPlaceName(GameScreen.gameState);
                GameScreen.setHints(149, 150);
                break;
            }
            case 8: {
                int result;
                // Results 5 to 7 each restore a member group and start the matching sequence, for
                // example 6 gives restoreMembers(2) and beginSequence(1).
                switch (result = this.gameMenu.getScreenId()) {
                    case 1: {
                        this.tickMusic();
                        this.targetValue = 1;
                        if (GameScreen.gameState.flags[40] && !GameScreen.gameState.flags[25] || GameScreen.gameState.flags[42] && !GameScreen.gameState.flags[22] || GameScreen.gameState.flags[41] && !GameScreen.gameState.flags[39] || GameScreen.gameState.flags[44] && !GameScreen.gameState.flags[26]) {
                            GameScreen.setHints(-1, -1);
                        }
                        break;
                    }
                    case 2: {
                        this.tickMusic();
                        this.dialogActive = true;
                        this.targetValue = 1;
                        break;
                    }
                    case 3: {
                        this.tickMusic();
                        this.menuActive = true;
                        this.targetValue = 1;
                        break;
                    }
                    case 4: {
                        this.targetValue = 17;
                        break;
                    }
                    case 5: {
                        this.restoreMembers(1);
                        this.beginSequence(0);
                        this.targetValue = 1;
                        break;
                    }
                    case 6: {
                        this.restoreMembers(2);
                        this.beginSequence(1);
                        this.targetValue = 1;
                        break;
                    }
                    case 7: {
                        this.restoreMembers(3);
                        this.beginSequence(2);
                        this.targetValue = 1;
                    }
                }
                break;
            }
            case 11: {
                if (this.battleGroup == 123) {
                    if (!GameScreen.isSoundPlaying(0, 17)) {
                        GameScreen.stopSounds(0);
                        GameScreen.playSound(0, 17);
                    }
                } else if (!GameScreen.isSoundPlaying(0, 1)) {
                    GameScreen.stopSounds(0);
                    GameScreen.playSound(0, 1);
                }
                long now = System.currentTimeMillis();
                // The absolute time difference is used, so a clock that steps backwards still
                // advances the scroll once 80 ms pass.
                if ((now - this.lastTickTime > 0L ? now - this.lastTickTime : -(now - this.lastTickTime)) > 80L) {
                    ++this.frameCount;
                    this.lastTickTime = now;
                }
                // Scrolling ends after the text height plus the panel height minus 20 pixels.
                int scrollEnd = this.frameDelay + this.scrollPanelHeight - 20;
                if (Display2.isKeyPressed(8192L, 8192L)) {
                    this.targetValue = 13;
                }
                if (this.frameCount >= scrollEnd) {
                    this.stripeWidth = 0;
                    this.frameCount = 0;
                    GameScreen.setHints(-1, -1);
                    this.targetValue = 31;
                }
                if (this.stripeWidth <= 0) break;
                --this.stripeWidth;
                GameScreen.needRepaint = true;
                break;
            }
            case 31: {
                // The fade runs 40 frames (100 * 2 / 5); the direction of delta depends on battleGroup.
                if (++this.frameCount <= 100 * 2 / 5) {
                    int delta = this.battleGroup == 123 ? -7 : 7;
                    this.ballSprite.tintPalette(this.frameCount, delta, 1, 0);
                    backColor = SpriteSheet.clampColor(0, this.frameCount, delta, 1);
                    // Only the low byte is kept, so the level stays within 0 to 255 before it is
                    // spread over the channels.
                    backColor &= 0xFF;
                    // Spread the grey level over the red, green and blue channels.
                    backColor = backColor << 8 | backColor | backColor << 16;
                    break;
                }
                this.targetValue = 13;
                break;
            }
            case 22: {
                this.releaseSprites();
                ResourceReader.open("c", 28, GameScreen.cPackOffsets);
                GameScreen.bannerSprite = GameScreen.loadSprite(26, 8, 9);
                ResourceReader.close();
                GameScreen.bannerSprite.tintPalette(255, 1, -1, 0);
                this.targetValue = 18;
                break;
            }
            case 18: {
                // Counts down from 26, which state 13 sets, and waits for a key once the count
                // goes below zero.
                --this.frameCount;
                GameScreen.bannerSprite.tintPalette(this.frameCount, 10, -1, 0);
                if (this.frameCount < 0) {
                    this.targetValue = 19;
                    GameScreen.setHints(153, -1);
                }
                break;
            }
            case 19: {
                if (!Display2.isKeyPressed(4096L, 4096L)) break;
                this.frameCount = 0;
                this.targetValue = 20;
                GameScreen.setHints(-1, -1);
                break;
            }
            case 20: {
                ++this.frameCount;
                GameScreen.bannerSprite.tintPalette(this.frameCount, 10, -1, 0);
                // Fades back in over 27 frames, then saves and leaves.
                if (26 >= this.frameCount) break;
                GameScreen.saveGameState(null, 3);
                System.gc();
                this.battleGroup = 0;
                this.targetValue = 17;
                GameScreen.bannerSprite = null;
                GameScreen.releaseSprite(26);
                break;
            }
            case 17: {
                if (this.battleScene != null) {
                    BattleScene.requestStop();
                }
                // A lost final battle leaves its group here; the next game starts without it.
                this.battleGroup = 0;
                GameScreen.arrowSprite.tintAllPalettes(0, 10, -1);
                // Resetting both values to 0 makes the next entry into this screen start with
                // loading.
                this.currentValue = this.targetValue = 0;
                GameScreen.setHints(-1, -1);
                Display2.closeTextBank(12);
                Display2.closeTextBank(3);
                Display2.closeTextBank(4);
                return 1;
            }
            case 2: {
                if (GameScreen.musicOn && this.sequenceStep == 0 && this.eventState != 6 && this.eventState != 8 && this.eventState != 9 && !(this.isScene(3) || this.isScene(2))) {
                    this.tickMusic();
                }
                this.updateNpcs();
                this.runScript();
                this.stepSequence();
                this.updateScene();
                break;
            }
            case 15: {
                this.resetView();
                GameScreen.setHints(223, 150);
                this.targetValue = 16;
                Display2.endLoading();
                ++GameScreen.loadStep;
                break;
            }
            case 16: {
                if (Display2.isKeyPressed(8192L, 8192L)) {
                    mapMusic = 3;
                    this.tickMusic();
                    this.targetValue = 1;
                    GameScreen.setHints(-1, -1);
                    break;
                }
                this.handleScroll();
                break;
            }
            // Runs one stage per tick, with loadStep counting the stages; stage 1 sends the
            // alternate mode back to state 12.
            case 24: {
                switch (GameScreen.loadStep) {
                    case 0: {
                        this.battleScene.releaseResources();
                        break;
                    }
                    case 1: {
                        if (this.battleGroup == 123) {
                            GameScreen.stopSounds(0);
                            this.stripeWidth = -2;
                            this.targetValue = 12;
                            Display2.endLoading();
                            break;
                        }
                        this.tickMusic();
                        break;
                    }
                    case 2: {
                        this.markCacheStale();
                        this.requestScene(2);
                        this.updateScene();
                        this.targetValue = 6;
                        Display2.endLoading();
                    }
                }
                ++GameScreen.loadStep;
            }
        }
        this.syncValue();
        return -1;
    }

    private void computeLayout() {
        if (this.ballSprite == null) {
            return;
        }
        this.panelWidth = this.ballSprite.getFrameWidth(0);
        this.scrollPanelHeight = this.ballSprite.getFrameHeight(0);
        if (this.panelWidth > Display2.screenWidth) {
            this.panelWidth = Display2.screenWidth;
        }
        if (this.scrollPanelHeight > Display2.screenHeight - 21) {
            this.scrollPanelHeight = Display2.screenHeight - 21;
        }
        // The panel is centered in the area above the 21-pixel footer, after being clamped to fit
        // inside it.
        this.originX = (Display2.screenWidth - this.panelWidth) / 2;
        this.originY = (Display2.screenHeight - 21 - this.scrollPanelHeight) / 2;
    }

    /**
     * Returns the row in itemGroups that contains the index, or -1; only the first match counts.
     */
    private static int findItemGroup(int itemIndex) {
        int group = 0;
        while (group < itemGroups.length) {
            int i = 0;
            while (i < itemGroups[group].length) {
                if (itemGroups[group][i] == itemIndex) {
                    return group;
                }
                ++i;
            }
            ++group;
        }
        return -1;
    }

    private void refreshTiles() {
        int i = 0;
        while (i < tileFlags.length) {
            // Only collected entries on the current map are redrawn as tile 46.
            if (tileFlags[i] == GameScreen.gameState.mapId && GameScreen.gameState.switches[i]) {
                this.setTile(tileAttributes[i], tileEvents[i], 46);
            }
            ++i;
        }
    }

    /**
     * Returns the first entry at this map position, or -1 if none.
     */
    private static int findTileIndex(int x, int y) {
        int i = 0;
        while (i < tileFlags.length) {
            if (GameScreen.gameState.mapId == tileFlags[i] && x == tileAttributes[i] && y == tileEvents[i]) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * An entry that is already collected runs script 8 and gives nothing.
     */
    private boolean unlockItem(int index) {
        if (GameScreen.gameState.switches[index]) {
            this.loadScript(8);
            return false;
        }
        boolean granted = this.addItem(itemIds[index], itemArgs[index]);
        if (granted) {
            // Collecting one member of a group marks every member; tiles are only updated for
            // members on the current map.
            int group = ShopScreen.findItemGroup(index);
            if (group == -1) {
                GameScreen.gameState.switches[index] = true;
                this.setTile(tileAttributes[index], tileEvents[index], 46);
                this.revealTile(tileAttributes[index], tileEvents[index]);
            } else {
                int i = 0;
                while (i < itemGroups[group].length) {
                    short member = itemGroups[group][i];
                    GameScreen.gameState.switches[member] = true;
                    if (GameScreen.gameState.mapId == tileFlags[member]) {
                        this.setTile(tileAttributes[member], tileEvents[member], 46);
                        this.revealTile(tileAttributes[member], tileEvents[member]);
                    }
                    ++i;
                }
            }
        }
        int messageId;
        if (granted) {
            if (GameScreen.isNormalItem(ShopScreen.itemIds[index])) {
                Display2.setFormatArg(6, 349 + 2 * ShopScreen.itemIds[index]);
                messageId = 54;
            } else if (GameScreen.isKeyItem(ShopScreen.itemIds[index])) {
                GameScreen.musicIndex = 0;
                GameScreen.playSound(0, GameScreen.musicIndex);
                // Key item messages are numbered from 561 for item id 89; for example item 100
                // gives message 572.
                messageId = 561 + ShopScreen.itemIds[index] - 89;
                if (ShopScreen.itemIds[index] == 100) {
                    GameScreen.gameState.flags[8] = true;
                }
            } else {
                // Arguments -1 and -2 pick fixed messages; any other value is shown as a number.
                if (ShopScreen.itemArgs[index] == -1) {
                    messageId = 56;
                } else if (ShopScreen.itemArgs[index] == -2) {
                    messageId = 57;
                } else {
                    Display2.setArg(3, new StringBuffer().append("").append(ShopScreen.itemArgs[index]).toString());
                    messageId = 58;
                }
            }
        } else {
            messageId = 59;
        }
        // Command 10 followed by the 16-bit message id.
        ShopScreen.messageScript[0] = 10;
        // The id is written high byte first, then low byte.
        ShopScreen.messageScript[1] = (byte)(messageId >> 8 & 255);
        ShopScreen.messageScript[2] = (byte)(messageId & 255);
        this.restartCode(messageScript);
        return granted;
    }

    private boolean hasRecordData() {
        if (this.scriptCode != null) {
            return true;
        }
        return false;
    }

    private boolean readNextRecord() {
        // Running past the end or reaching a 0 byte both end the script with eventState 0.
        if (this.scriptCode.length - 1 < this.scriptPos) {
            this.eventState = 0;
            return false;
        }
        if (this.scriptCode[this.scriptPos] == 0) {
            this.eventState = 0;
            return false;
        }
        // The byte read becomes the action type, and each new action starts at state 0.
        this.eventState = this.scriptCode[this.scriptPos++];
        this.scriptStep = 0;
        return true;
    }

    private byte readByte() {
        // Reading past the end returns 0 without advancing the position.
        if (this.scriptCode.length - 1 < this.scriptPos) {
            return 0;
        }
        return this.scriptCode[this.scriptPos++];
    }

    public boolean busy;

    public int sequenceArg;            // sequence argument

    int offsetX = 0, offsetY = 0;

    // --- tile-map viewport, zoom and scroll state ---
    int scrollSpeed = 0;                              // zoom step index into speedSteps

    int zoomStep = 4;

    int pixelScale = 1, cellSize = 1;

    int pixelOffsetX, pixelOffsetY;

    int leftTile, topTile, viewCols, viewRows;

    byte edgeMask;                               // 1=W 2=E 4=N 8=S

    int bufferCols, bufferRows;

    int spareCols, spareRows;

    int bufferWidth, bufferHeight;

    int anchorX, anchorY;

    int centerTileX, centerTileY;

    boolean viewChanged = false;

    // reads the next unsigned byte of the script, 0 past the end
    private int readUnsignedByte() {
        // The check runs before the read, so a position at or past the last byte yields 0 and
        // scriptPos is not advanced.
        if (scriptCode.length - 1 < scriptPos) return 0;
        return scriptCode[scriptPos++] & 0xFF;
    }

    // reads the next big-endian short of the script, 0 past the end
    private short readShort() {
        // Needs two bytes left; with only one byte remaining it returns 0 and leaves scriptPos
        // unchanged, so a truncated script stalls rather than reading half a value.
        if (scriptCode.length - 1 < scriptPos + 1) return 0;
        // High byte first: bytes 0x01 0x02 give 258, bytes 0xFF 0xFE give -2 after the short cast.
        return (short) ((scriptCode[scriptPos++] & 0xFF) << 8 | (scriptCode[scriptPos++] & 0xFF));
    }

    // reads the next big-endian unsigned short of the script, 0 past the end
    private int readUnsignedShort() {
        // Same two-byte guard as readShort, but the result is kept as an int, so 0xFF 0xFE gives
        // 65534.
        if (scriptCode.length - 1 < scriptPos + 1) return 0;
        return ((scriptCode[scriptPos++] & 0xFF) << 8 | (scriptCode[scriptPos++] & 0xFF));
    }

    // starts running the given script from its beginning
    private void loadCode(byte[] code) {
        scriptCode = code;
        scriptPos = 0;
        // The first record is read while currentScript still holds the previous value; it is reset
        // to -1 only afterwards.
        readNextRecord();
        busy = false;
        currentScript = -1;
    }

    private void restartCode(byte[] code) {
        loadCode(code);
    }

    // loads script number script from the script table
    private void loadScript(int script) {
        loadCode(commonScripts[script]);
        // Set after loadCode, because loadCode clears currentScript to -1.
        currentScript = script;
        if (currentScript == 4 || currentScript == 5) GameScreen.setHints(-1, -1);
    }

    // random number in 0..limit-1
    private static int randomBelow(int limit) {
        // The unsigned shift drops the sign bit, so the modulo is never negative; limit must be
        // positive or it throws.
        return (GameScreen.random.nextInt() >>> 1) % limit;
    }

    // drawOrder = {-1, 0, 1, ..., n-1}, -1 standing for the player
    private void initSortOrder() {
        // One slot more than the entities, holding the player's -1 entry.
        drawOrder = new byte[npcStates.length + 1];
        for (int i = 0; i < drawOrder.length; i++) drawOrder[i] = (byte) (i - 1);
        sortByCost();
    }

    // insertion sort of drawOrder by npcY; the player (-1) uses playerPos[1]
    private void sortByCost() {
        for (int i = 1; i < drawOrder.length; i++) {
            byte cur = drawOrder[i];
            // Entries below 0 stand for the player, keyed by playerPos[1] instead of npcY.
            int key = (-1 < cur) ? npcY[cur] : playerPos[1];
            int j;
            for (j = i; 0 < j; j--) {
                byte prev = drawOrder[j - 1];
                int prevKey = (-1 < prev) ? npcY[prev] : playerPos[1];
                // Stops at the first smaller key, so equal keys are moved past; ties end up in
                // reverse of their earlier order.
                if (key > prevKey)
                    break;
                drawOrder[j] = prev;
            }
            drawOrder[j] = cur;
        }
    }

    // pushes a value; when the stack is full the oldest entry is dropped
    private static boolean pushStack(short value) {
        // With stackIndex above 34 every entry slides down one slot, dropping stack[0], and the
        // index is lowered so the new value goes into the top slot again.
        if (34 < GameScreen.gameState.stackIndex) {
            for (int i = 0; i < GameScreen.gameState.stack.length - 1; i++)
                GameScreen.gameState.stack[i] = GameScreen.gameState.stack[i + 1];
            GameScreen.gameState.stackIndex--;
        }
        GameScreen.gameState.stackIndex++;
        GameScreen.gameState.stack[GameScreen.gameState.stackIndex] = value;
        return true;
    }

    // pops a value, 0 when the stack is empty
    private static int popStack() {
        if (GameScreen.gameState.stackIndex < 0) return 0;
        // Post-decrement returns the top entry, then moves the index down; an empty stack (index
        // -1) gives 0.
        return GameScreen.gameState.stack[GameScreen.gameState.stackIndex--];
    }

    private static void clearStack() {
        // -1 marks an empty stack; pushStack increments before storing, so the first push lands at
        // index 0.
        GameScreen.gameState.stackIndex = -1;
    }

    // picks a random entry of the table for the current tile, -1 if none
    private int randomTileType() {
        int tableIndex = 0;
        if (GameScreen.gameState.mapId == 0) {
            if (55 <= getTile(playerPos[0], playerPos[1]) && getTile(playerPos[0], playerPos[1]) <= 60)
                tableIndex = 64 + (GameScreen.random.nextInt() >>> 1) % 2;
            else if (61 <= getTile(playerPos[0], playerPos[1]) && getTile(playerPos[0], playerPos[1]) <= 65)
                tableIndex = 66; 
            else tableIndex = (playerPos[0] - 1) / 32 + (playerPos[1] / 32) * 8;
        }
        else tableIndex = fallbackTile;
        // -1 (only possible through fallbackTile) means this area has no table.
        if (tableIndex == -1)
            return -1;
        // Each row holds eight byte entries; one is picked at random and read as unsigned.
        return GameScreen.encounterBytes[tableIndex * 8 + (GameScreen.random.nextInt() >>> 1) % 8] & 0xFF;
    }

    // classifies the tile under the player; outside map 0 returns defaultTerrain
    private int terrainClass() {
        byte tile = getTile(playerPos[0], playerPos[1]);
        if (!(GameScreen.gameState.mapId == 0))
            return defaultTerrain;
        else if (tile >= 15 && tile <= 23)
            return 1;
        else if (tile >= 24 && tile <= 28)
            return 4;
        else if (tile >= 29 && tile <= 33)
            return 5;
        else if (tile == 49)
            return 5;
        else if (55 <= tile && tile <= 60) {
            // Only in tiles 55..60: inside any itemTable rectangle (inclusive edges) gives class
            // 3, elsewhere class 2.
            for (int i = 0; i < itemTable.length; i++)
                if (itemTable[i][0] <= playerPos[0] && itemTable[i][2] >= playerPos[0]
                        && itemTable[i][1] <= playerPos[1] && itemTable[i][3] >= playerPos[1])
                    return 3;
            return 2;
        }
        else if (61 <= tile && tile <= 65)
            return 6; 
        else
            return 0;
    }

    public final void syncValue() {
        // Clears the hints when a change toward value 12 is pending, before the base class applies
        // it.
        if (!(currentValue == targetValue) && 12 == targetValue)
            GameScreen.setHints(-1, -1);
        super.syncValue();
        if (currentValue == 5) {
            battleScene.syncValue();
            return;
        }
        if (currentValue == 8)
            gameMenu.syncValue();
    }

    private static void tickMusic() {
        // While musicDelay counts down no music is started; after that music is tried only on
        // every tenth tick.
        if (0 < musicDelay)
            musicDelay--;
        else if (Display2.frameCount % 10 != 0)
            return;
        else {
            int music;
            if (!(GameScreen.gameState.mapId == 0))
                music = mapMusic;
            else if (GameScreen.gameState.vehicle == 3)
                music = 12;
            else if (GameScreen.gameState.vehicle == 2)
                music = 8;
            else music = mapMusic;
            // Starts the chosen music only when it is defined, not already playing, and music 0
            // is not playing.
            if (!(music == -1) && !GameScreen.isSoundPlaying(0, music) && !GameScreen.isSoundPlaying(0, 0)) {
                GameScreen.stopSounds(0);
                GameScreen.playSound(0, music);
                return;
            }
        }
    }

    // random-encounter roll: excluded tiles and phases never trigger,
    // otherwise the chance grows with each step up to 15%
    private boolean rollEncounter() {
        if (GameScreen.gameState.mapId == 0) {
            if (38 == getTile(playerPos[0], playerPos[1]))
                return false;
            else if (playerPos[0] == 153 && playerPos[1] == 147)
                return false;
            else if (GameScreen.gameState.vehicle == 3)
                return false;
            else if (GameScreen.gameState.vehicle == 2) {
                // In vehicle 2 the encounter chance is capped at 1.
                if (1 < holdTimer) holdTimer = 1;
            }
        }
        if (checkFishingSpot()) return false;
        if (randomTileType() == -1) return false;
        // holdTimer serves as the percent chance; after a hit it resets to -2..-5, so the next
        // few steps cannot trigger.
        if (randomBelow(100) < holdTimer) {
            holdTimer = -2 - randomBelow(4);
            return true;
        }
        holdTimer++;
        // Capped at 15, so the chance never passes 15 percent.
        if (15 < holdTimer) holdTimer = 15;
        return false;
    }

    // splits text into groups of four lines that fit the screen width, breaking
    // at spaces; "%n" ends a line, "%c" also starts a new group
    private String[][] wrapText(String text) {
        byte[] bytes = Display2.encodeText(text);
        Vector vector = new Vector();
        int col = 0;
        int lineStart = 0;
        int wordStart = 0;
        int lineWidth = 0;
        int length = text.length();
        // The loop runs one step past the end (i == length) so the last word is flushed as a line
        // break.
        for (int i = 0; i <= length; i++) {
            boolean lineBreak = false, columnReset = false, space = false;
            if (i == length || text.startsWith("%n", i) || text.startsWith("%N", i)) {
                lineBreak = true;                               // end of text or "%n"
            } else if (text.startsWith("%c", i) || text.startsWith("%C", i)) {
                columnReset = true;                             // "%c"
            } else {
                char c = text.charAt(i);
                if (c == 32) space = true;
            }
            // flush the word, wrapping the line if it no longer fits
            if (space || lineBreak || columnReset) {
                // Measures the word from wordStart up to the character before the delimiter.
                int width = Display2.measureBytes(bytes, wordStart, i - 1);
                // Ten pixels of margin; if the word overflows, the line so far is emitted and the
                // word starts the next line.
                if (lineWidth + width > Display2.screenWidth - 10) {
                    col = addWrappedLine(vector, col, text.substring(lineStart, wordStart));
                    lineStart = wordStart;
                    lineWidth = width;
                    wordStart = i;
                } else {
                    lineWidth += width;
                    wordStart = i;
                }
                if (lineBreak || columnReset) {
                    col = addWrappedLine(vector, col, text.substring(lineStart, i));
                    lineWidth = 0;
                    // Skips the two-character marker: i moves onto its second character, the next
                    // line starts after it, and the loop's i++ steps past.
                    i++;
                    lineStart = i + 1;
                    wordStart = i + 1;
                    if (columnReset)
                        col = 0;
                }
            }
        }
        String[][] lines = new String[vector.size()][];
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++)
            lines[lineIndex] = (String[]) vector.elementAt(lineIndex);
        return lines;
    }

    private static int addWrappedLine(Vector vector, int step, String line) {
        String[] lines;
        // Step 0 opens a new group of four empty lines; otherwise the line goes into the last
        // group.
        if (step == 0) {
            lines = new String[4];
            for (int i = 0; i < lines.length; i++)
                lines[i] = "";
            vector.addElement(lines);
        } else {
            lines = (String[]) vector.elementAt(vector.size() - 1);
        }
        lines[step++] = line.trim();
        // After the fourth line the step wraps to 0, so the next line opens a new group.
        if (step == 4)
            step = 0;
        return step;
    }

    private boolean isCutsceneActive() {
        // Nonzero means the overlay sequence is running (steps 1..4).
        return sequenceStep != 0;
    }

    // starts the overlay sequence with the given argument
    private void beginSequence(int arg) {
        sequenceStep = 1;
        sequenceArg = arg;
    }

    // advances the overlay sequence by one step
    private void stepSequence() {
        switch (sequenceStep) {
            case 0:
                return;
            case 1:
                GameScreen.setHints(-1, -1);
                sequenceStep = 2;
                break;
            case 2:
                markCacheStale();
                sequenceStep = 3;
                break;
            case 3:
                actionIndex = 8;
                groupIndex = shopType = 0;
                displayStep = 16;
                autoAdvance = false;
                animFrame = 1;
                animStep = 0;
                sequenceStep = 4;
                break;
            case 4:
                // Step 4 repeats every call until the state machine returns 12, which ends the
                // sequence.
                actionIndex = runStateMachine(actionIndex, shopType, groupIndex);
                if (actionIndex == 12) {
                    animFrame = 0;
                    sequenceStep = 0;
                    autoAdvance = true;
                    return;
                }
            }
    }

    // draws the overlay for the current vehicle
    private void drawPhaseOverlay(Graphics graphics) {
        switch (GameScreen.gameState.vehicle) {
            case 0:
                switch (sequenceArg) {
                    case 0:
                        GameScreen.arrowSprite.drawCellAt(graphics, 0x11, Display2.screenWidth / 2, Display2.screenHeight / 2);
                        return;
                    case 1:
                        GameScreen.arrowSprite.drawCellAt(graphics, 0x12, Display2.screenWidth / 2, Display2.screenHeight / 2);
                        return;
                    case 2:
                        GameScreen.arrowSprite.drawCellAt(graphics, 0x13, Display2.screenWidth / 2, Display2.screenHeight / 2);
                        return;
                    default:
                        return;
                }
            case 1:
                vehicleSprite.drawFrame(graphics, playerPos[2], 0, 0 + (Display2.screenWidth - 16 >> 1), 0 + (Display2.screenHeight >> 1) - 6);
                return;
            case 2:
                // In vehicle 2 nothing is drawn at shipPosition (0x99, 0x93) while scrollStep is 0.
                boolean flag = GameScreen.gameState.shipPosition[0] == 0x99 && GameScreen.gameState.shipPosition[1] == 0x93 && scrollStep == 0;
                if (!flag) {
                    cursorSprite.drawFrame(graphics, playerPos[2], layerCount, 0 + (Display2.screenWidth - 16 >> 1), 0 + (Display2.screenHeight >> 1) - 6);
                }
                return;
            case 3:
                effectSprite.drawFrame(graphics, GameScreen.gameState.airshipPosition[2], 0, 112, 106);
                return;
        }
    }

    // reads a value from the script and, if enabled, remembers and applies it;
    // false while the scene is busy
    private boolean runSetMapMusic() {
        // Returns false without reading, so the same script byte is retried on the next call.
        if (isSceneBusy())
            return false;
        int value = readUnsignedByte();
        if (isOptionEnabled()) {
            mapMusic = value;
            GameScreen.prepareSoundIfOn(0, value);
        }
        return true;
    }

    // reads a key from the script and dispatches it; 60 resets musicIndex
    // and dispatches it on channel 0
    private boolean sendScriptKey() {
        if (isSceneBusy())
            return false;
        int key = readUnsignedByte();
        boolean isEnter = false;
        int keyPhase, keyValue;
        // Key 60 zeroes musicIndex and dispatches that zero on channel 0; other keys go out as
        // they are on channel 1.
        if (key == 60) {
            isEnter = true;
            GameScreen.musicIndex = 0;
        }
        if (isEnter) {
            keyPhase = 0; keyValue = GameScreen.musicIndex;
        }
        else {
            keyPhase = 1; keyValue = key;
        }
        GameScreen.playSound(keyPhase, keyValue);
        return true;
    }

    // stores a tile in the 256-stride grid
    private void setTile(int posX, int posY, int tile) {
        // Column-major 256-stride grid: index = x*256 + y, so x and y must both stay in 0..255 or
        // the read lands on another column or leaves the 65536-byte buffer.
        buffer[(posX << 8) + posY] = (byte) tile;
    }

    // reads a tile from the 256-stride grid
    private byte getTile(int posX, int posY) {
        // Same layout as setTile; there is no bounds check, so out-of-range coordinates wrap into
        // a neighbouring column or throw.
        return buffer[(posX << 8) + posY];
    }

    public final void releaseState() {
        gameMenu.releaseState();
    }

    // resets zoom and recenters the map view
    private void resetView() {
        // Zoom step 0 and an empty edge mask; centerView then recomputes the mask.
        edgeMask = (byte) (scrollSpeed = 0);
        centerView();
        overviewReady = false;
    }

    private void scrollAll() {
        boolean done = false;
        for (int i = 0; !done; i++)
            done = scrollPhase(i);

    }

    // one stage of a full map redraw: setup, then four column strips
    private boolean scrollPhase(int quarter) {
        // The strip width is rounded down; the fourth strip takes the rest, so the whole buffer
        // width is covered.
        int width = bufferCols / 4;
        // quarter 1..4 map to strips 0..3 starting at anchorX.
        int posX = anchorX + (quarter - 1) * width;
        if (quarter == 0)
        {
            initViewport();
            anchorX = pixelOffsetX / cellSize;
            anchorY = pixelOffsetY / cellSize;
            // A full redraw also resets the wrap origin of the buffer.
            centerTileY = (centerTileX = 0);
        } else if (quarter < 4) {
            drawTileRegion(posX, anchorY, width, bufferRows);
        } else if (quarter == 4) {
            drawTileRegion(posX, anchorY, bufferCols - width * 3, bufferRows);
        } else {
            overviewReady = true;
            return true;
        }
        return false;
    }

    // centers the view on the current position, clamped to the map edges
    private void centerView() {
        computeZoom();
        int posX = 0, posY = 0;
        switch (GameScreen.gameState.vehicle) {
            case 2:
                posX = GameScreen.gameState.shipPosition[0];
                posY = GameScreen.gameState.shipPosition[1];
                break;
            default:
                posX = GameScreen.gameState.position[0];
                posY = GameScreen.gameState.position[1];
                break;
        }
        // Visible size in tiles, rounded up, plus one for a partial tile; one tile is zoomStep/4
        // pixels.
        viewCols = ((Display2.screenWidth << 2) + zoomStep - 1) / zoomStep + 1;
        viewRows = ((Display2.screenHeight - 21 << 2) + zoomStep - 1) / zoomStep + 1;
        // A map narrower than the view minus its 3-tile margins is centred; otherwise the view is
        // clamped so that no more than 3 tiles show past either edge.
        if (mapWidth + 6 <= viewCols) {
            offsetX = mapWidth / 2;
        } else {
            offsetX = posX;
            computeOffsets();
            int shiftX = 0;
            if (leftTile < -3) shiftX = -3 - leftTile;
            else if (leftTile + viewCols > mapWidth + 3) shiftX = mapWidth + 3 - (leftTile + viewCols);
            offsetX = offsetX + shiftX;
        }
        if (mapHeight + 6 <= viewRows) {
            offsetY = mapHeight / 2;
        } else {
            // set the offset to the coordinate we zoom on
            offsetY = posY;
            computeOffsets();
            int shiftY = 0;
            if (topTile < -3) shiftY = -3 - topTile;
            else if (topTile + viewRows > mapHeight + 3) shiftY = mapHeight + 3 - (topTile + viewRows);
            offsetY = offsetY + shiftY;
        }
        computeOffsets();
        computeEdges();
    }

    // initialize the viewport dependent values
    private void initViewport() {
        computeZoom();
        computeOffsets();
        computeEdges();
    }

    // derives scale, visible size and buffer size from the zoom step
    private void computeZoom() {
        // Steps 2, 4, 8, 12, 16 quarter-pixels per tile: 2 and 4 give pixelScale 2 and 1; 8, 12,
        // 16 give cellSize 2, 3, 4.
        zoomStep = speedSteps[scrollSpeed];
        cellSize = pixelScale = 1;
        if (zoomStep <= 4) pixelScale = 4 / zoomStep;
        else cellSize = zoomStep >> 2;
        viewCols = ((Display2.screenWidth << 2) + zoomStep - 1) / zoomStep + 1;
        viewRows = ((Display2.screenHeight - 21 << 2) + zoomStep - 1) / zoomStep + 1;
        //   set the image size as the buffer
        bufferWidth = Display2.mapImage.getWidth();
        bufferHeight = Display2.mapImage.getHeight();
        bufferCols = bufferWidth / cellSize;
        bufferRows = bufferHeight / cellSize;
        // Spare buffer columns beyond the screen width; wrapViewport uses it for the right and
        // bottom scroll thresholds.
        spareCols = bufferCols - (Display2.screenWidth + cellSize - 1) / cellSize;
        spareRows = bufferRows - (Display2.screenHeight - 21 + cellSize - 1) / cellSize;
        // round the buffer size down to whole cells
        bufferWidth = bufferCols * cellSize;
        bufferHeight = bufferRows * cellSize;
    }

    // calculates tilemap offsets based off coordinates entered: pixelOffsetX and pixelOffsetY
    private void computeOffsets() {
        // offsetX is in tiles; tiles * zoomStep / 4 gives pixels, minus half the view so offsetX
        // ends up in the centre.
        pixelOffsetX = (offsetX * zoomStep >> 2) - (0 + Display2.screenWidth / 2 - 0);
        pixelOffsetY = (offsetY * zoomStep >> 2) - (0 + (Display2.screenHeight - 21) / 2 - 0);
        // Converts the pixel origin back to the tile at the left edge.
        leftTile = (pixelOffsetX << 2) / zoomStep;
        topTile = (pixelOffsetY << 2) / zoomStep;
    }

    // test region boundaries
    private void computeEdges() {
        edgeMask = 0;
        // A bit is set while the view can still move that way within the 3-tile margin.
        if (leftTile > -3) edgeMask |= 1;
        if (leftTile + viewCols < mapWidth + 3) edgeMask |= 2;
        if (topTile > -3) edgeMask |= 4;
        if (topTile + viewRows < mapHeight + 3) edgeMask |= 8;
    }

    // move the map view with keypresses
    private void handleScroll() {
        // The first call, or one right after a move, redraws the scrolled strips and sets the
        // hints; the next call takes input.
        if (viewChanged || !overviewReady) {
            initViewport();
            wrapViewport();
            overviewReady = true;
            viewChanged = false;
            GameScreen.setHints(0xDF, 0x96);
        } else {
            viewChanged = true;
            if (Display2.isKeyPressed(0x1000L, 0x1000L)) {
                // cycle zoom level
                scrollSpeed++;
                if (scrollSpeed >= speedSteps.length) {
                    scrollSpeed = 0;
                    centerView();
                }
                // Clearing overviewReady makes the next call redraw the whole buffer.
                overviewReady = false;
            } else if (Display2.isHeld(0x40100L, 0x40010L))
            {
                // move down
                if ((edgeMask & 8) != 0) offsetY += pixelScale * 6;
            } else if (Display2.isHeld(0x20004L, 0x20040L)) {
                // move up
                if ((edgeMask & 4) != 0) offsetY -= pixelScale * 6;
            } else if (Display2.isHeld(0x8010L, 0x8004L)) {
                // move left
                if ((edgeMask & 1) != 0)
                    offsetX -= pixelScale * 6;
            } else if (Display2.isHeld(0x10040L, 0x10100L)) {
                // move right
                if ((edgeMask & 2) != 0) offsetX += pixelScale * 6;
            } else
                viewChanged = false;
            if (!overviewReady)
                GameScreen.setHints(-1, -1);
        }
    }

    // paints the buffered map
    private void paintMap(Graphics graphics) {
        drawWrapped(graphics);
    }

    // draw the waypoints
    private void paintPathPoints(Graphics graphics) {
        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21);
        int size = cellSize + 2;
        int x, y;
        for (int i = 0; i < pairTable.length; i++) {
            // Tile coordinates to screen pixels, relative to the view origin.
            x = (pairTable[i][0] * zoomStep >> 2) - pixelOffsetX + 0;
            y = (pairTable[i][1] * zoomStep >> 2) - pixelOffsetY + 0;
            int outerColor = 0xFFFFFF;
            int innerColor = 0xFF00FF;
            // Entries from index 9 on get black and yellow colours instead of white and magenta.
            if (i >= 9) { outerColor = 0x0; innerColor = 0xFFFF00; }
            graphics.setColor(outerColor);
            graphics.fillRect(x - 1, y - 1, size, size);
            graphics.setColor(innerColor);
            graphics.fillRect(x, y, size - 2, size - 2);
        }
        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    }

    // draws the waypoints, the position cross, the shipPosition / airshipPosition markers
    // and the scroll arrows
    private void drawCursor(Graphics graphics) {
        paintPathPoints(graphics);
        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21);
        // set color white and black
        graphics.setColor(0xFFFFFF);
        // Blinks: black for three ticks out of every six.
        if (Display2.frameCount % 6 < 3) graphics.setColor(0);
        int coordX = 0;
        int coordY = 0;
        switch (GameScreen.gameState.vehicle) {
            case 2:
                coordX = GameScreen.gameState.shipPosition[0];
                coordY = GameScreen.gameState.shipPosition[1];
                break;
            default:
                coordX = GameScreen.gameState.position[0];
                coordY = GameScreen.gameState.position[1];
                break;
        }
        // Relative to the left-edge tile leftTile, then scaled to pixels.
        coordX = (coordX - leftTile) * zoomStep >> 2;
        coordY = (coordY - topTile) * zoomStep >> 2;
        coordX += 0;
        coordY += 0;
        //draw vertical marks
        graphics.fillRect(coordX - 1, coordY - 3, 1, 3);
        graphics.fillRect(coordX - 1, coordY + 1, 1, 3);
        graphics.fillRect(coordX + 1, coordY - 3, 1, 3);
        graphics.fillRect(coordX + 1, coordY + 1, 1, 3);
        //draw horizontal marks
        graphics.fillRect(coordX - 3, coordY - 1, 3, 1);
        graphics.fillRect(coordX + 1, coordY - 1, 3, 1);
        graphics.fillRect(coordX - 3, coordY + 1, 3, 1);
        graphics.fillRect(coordX + 1, coordY + 1, 3, 1);
        // shipPosition
        coordX = GameScreen.gameState.shipPosition[0];
        coordY = GameScreen.gameState.shipPosition[1];
        coordX = (coordX - leftTile) * zoomStep >> 2;
        coordY = (coordY - topTile) * zoomStep >> 2;
        coordX += 0;
        coordY += 0;
        // if gameState.flags[16] is set
        if (GameScreen.gameState.flags[16])
        // paint a tiny box blinking white and red
        {
            graphics.setColor(0xFFFFFF);
            if (Display2.frameCount % 6 < 3) graphics.setColor(0xFF0000);
            graphics.fillRect(coordX - 1, coordY - 1, 3, 3);
        }
        // airshipPosition
        coordX = GameScreen.gameState.airshipPosition[0];
        coordY = GameScreen.gameState.airshipPosition[1];
        coordX = (coordX - leftTile) * zoomStep >> 2;
        coordY = (coordY - topTile) * zoomStep >> 2;
        coordX += 0;
        coordY += 0;
        // if gameState.flags[26] is set
        if (GameScreen.gameState.flags[26]) {
            //paint a tiny box white and blue cycling
            graphics.setColor(0xFFFFFF);
            if (Display2.frameCount % 6 < 3) graphics.setColor(0xFF);
            graphics.fillRect(coordX - 1, coordY - 1, 3, 3);
        }
        int frame = Display2.frameCount % 10;
        // Frame runs 0..4..0 so the arrows bob back and forth.
        if (frame > 4) frame = 9 - frame;
        if (edgeMask != 0) {
            if ((edgeMask & 2) != 0)
                GameScreen.arrowSprite.drawCellInternal(graphics, 0x17, 0 - frame + Display2.screenWidth - 5 - GameScreen.arrowSprite.getFrameWidth(0x10), 0
                        + (Display2.screenHeight - 21) / 2, 0, false);
            if ((edgeMask & 1) != 0)
                GameScreen.arrowSprite.drawCellInternal(graphics, 0x16, 5 + frame, 0 + (Display2.screenHeight - 21) / 2, 0, false);
            if ((edgeMask & 4) != 0)
                GameScreen.arrowSprite.drawCellInternal(graphics, 0x10, 0 + Display2.screenWidth / 2, 5 + frame, 0, false);
            if ((edgeMask & 8) != 0)
                GameScreen.arrowSprite.drawCellInternal(graphics, 0xf, 0 + Display2.screenWidth / 2, 0 - frame + (Display2.screenHeight - 21) - 5 - GameScreen.arrowSprite.getFrameWidth(0xf), 0, false);
        }
        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    }

    // redraws only the strips of the wrapped map buffer that scrolled into
    // view, or the whole buffer when the jump is too large
    private void wrapViewport() {
        boolean full = !overviewReady;
        int delta;
        if (!full) {
            // delta is the view origin minus the buffer origin; a negative value means the view
            // moved left of the buffered area.
            delta = pixelOffsetX - anchorX * cellSize;
            // scrolling  left
            if (delta < 0) {
                // Whole columns needed, rounded up; for example delta -5 with cellSize 2 needs 3
                // columns.
                int count = (-delta + cellSize - 1) / cellSize;
                // A jump wider than the buffer cannot be patched, so the whole buffer is redrawn.
                if (count >= bufferCols) {
                    full = true;
                } else {
                    anchorX -= count;
                    centerTileX -= count;
                    // centerTileX is the wrap origin in the ring buffer and stays within
                    // 0..bufferCols-1.
                    if (centerTileX < 0)
                        centerTileX += bufferCols;
                    drawTileRegion(anchorX, anchorY, count, bufferRows);
                }
            } else if (delta > bufferCols * cellSize - Display2.screenWidth) {
                int count = (delta - spareCols * cellSize + (cellSize - 1)) / cellSize;
                if (count >= bufferCols) {
                    full = true;
                } else {
                    anchorX += count;
                    centerTileX += count;
                    if (centerTileX >= bufferCols)
                        centerTileX -= bufferCols;
                    // The new columns are drawn at the far end of the buffered range.
                    drawTileRegion(anchorX + bufferCols - count, anchorY, count, bufferRows);
                }
            }
        }
        if (!full) {
            delta = pixelOffsetY - anchorY * cellSize;
            //scrolling up
            if (delta < 0) {
                int count = (-delta + cellSize - 1) / cellSize;
                if (count >= bufferRows) {
                    full = true;
                } else {
                    anchorY -= count;
                    centerTileY -= count;
                    if (centerTileY < 0)
                        centerTileY += bufferRows;
                    drawTileRegion(anchorX, anchorY, bufferCols, count);
                }
                // scrolling down
            } else if (delta > bufferRows * cellSize - (Display2.screenHeight - 21)) {
                int count = (delta - spareRows * cellSize + (cellSize - 1)) / cellSize;
                if (count >= bufferRows) {
                    full = true;
                } else {
                    anchorY += count;
                    centerTileY += count;
                    if (centerTileY >= bufferRows)
                        centerTileY -= bufferRows;
                    drawTileRegion(anchorX, anchorY + bufferRows - count, bufferCols, count);
                }
            }
        }
        if (full) {
            // Redraws from the current view origin with the wrap origin reset.
            anchorX = pixelOffsetX / cellSize;
            anchorY = pixelOffsetY / cellSize;
            centerTileX = 0;
            centerTileY = 0;
            drawTileRegion(anchorX, anchorY, bufferCols, bufferRows);
        }
    }

    static int cacheWrapX;

    static int cacheWrapY;

    static int wrapPeriodX;

    static int wrapPeriodY;

    static boolean cacheValid;

    static int wrapMapWidth;

    static int wrapMapHeight;

    static boolean wrapsHorizontally = false;

    static boolean wrapsVertically = false;

    // Copies the ring-buffered overview image to the screen, split where it wraps around.
    private void drawWrapped(Graphics graphics) {
        // normalizedX and normalizedY give the pixel position of the ring's origin inside the
        // minimap buffer.
        int normalizedX = this.centerTileX * this.cellSize;
        int normalizedY = this.centerTileY * this.cellSize;
        int drawX = (this.centerTileX - this.anchorX) * this.cellSize + this.pixelOffsetX;
        int drawY = (this.centerTileY - this.anchorY) * this.cellSize + this.pixelOffsetY;

        // Like the tile cache, the minimap image is a ring buffer that is split into as many as
        // four pieces where it wraps.
        if (drawX > this.bufferWidth) {
            drawX -= this.bufferWidth;
        }

        if (drawY > this.bufferHeight) {
            drawY -= this.bufferHeight;
        }

        boolean fullRight = drawX < normalizedX || drawX <= this.bufferWidth - Display2.screenWidth;
        // The bottom 21 pixels of the screen are left out of the map area and never get the
        // minimap.
        boolean fullBottom = drawY < normalizedY || drawY <= this.bufferHeight - (Display2.screenHeight - 21);

        int destX;
        int destY;
        int destW;
        int destH;
        int sx;
        int sy;
        int copyW;
        int copyH;

        if (fullRight) {
            if (fullBottom) {
                destX = 0;
                destY = 0;
                destW = Display2.screenWidth;
                destH = Display2.screenHeight - 21;
                sx = 0 - drawX;
                sy = 0 - drawY;
            } else {
                copyH = this.bufferHeight - drawY;
                drawImageClipped(0, 0, Display2.screenWidth, copyH, 0 - drawX, 0 - drawY, graphics);
                destX = 0;
                destY = 0 + copyH;
                destW = Display2.screenWidth;
                destH = Display2.screenHeight - 21 - copyH;
                sx = 0 - drawX;
                sy = 0 + copyH;
            }
        } else if (fullBottom) {
            copyW = this.bufferWidth - drawX;
            drawImageClipped(0, 0, copyW, Display2.screenHeight - 21, 0 - drawX, 0 - drawY, graphics);
            destX = 0 + copyW;
            destY = 0;
            destW = Display2.screenWidth - copyW;
            destH = Display2.screenHeight - 21;
            sx = 0 + copyW;
            sy = 0 - drawY;
        } else {
            copyW = this.bufferWidth - drawX;
            copyH = this.bufferHeight - drawY;
            drawImageClipped(0, 0, copyW, copyH, 0 - drawX, 0 - drawY, graphics);
            drawImageClipped(0 + copyW, 0, Display2.screenWidth - copyW, copyH, 0 + copyW, 0 - drawY, graphics);
            drawImageClipped(0, 0 + copyH, copyW, Display2.screenHeight - 21 - copyH, 0 - drawX, 0 + copyH, graphics);
            destX = 0 + copyW;
            destY = 0 + copyH;
            destW = Display2.screenWidth - copyW;
            destH = Display2.screenHeight - 21 - copyH;
            sx = 0 + copyW;
            sy = 0 + copyH;
        }

        drawImageClipped(destX, destY, destW, destH, sx, sy, graphics);

        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    }

    private static void drawImageClipped(int clipX, int clipY, int clipW, int clipH, int drawX, int drawY, Graphics graphics) {
        // Only the height is checked; a zero width still gets an empty clip, so nothing is drawn.
        if (clipH <= 0) {
            return;
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.drawImage(Display2.mapImage, drawX, drawY, 20);
    }

    private static void fillWrappedRect(Graphics graphics, int originX, int originY, int width, int height) {
        // Splits a rectangle larger than the screen into as many as four fills of at most one
        // screen size each.
        if (width <= Display2.screenWidth) {
            if (height <= Display2.screenHeight) {
                graphics.fillRect(originX, originY, width, height);
            } else {
                graphics.fillRect(originX, originY, width, Display2.screenHeight);
                graphics.fillRect(originX, originY + Display2.screenHeight, width, height - Display2.screenHeight);
            }
        } else if (height <= Display2.screenHeight) {
            graphics.fillRect(originX, originY, Display2.screenWidth, height);
            graphics.fillRect(originX + Display2.screenWidth, originY, width - Display2.screenWidth, height);
        } else {
            graphics.fillRect(originX, originY, Display2.screenWidth, Display2.screenHeight);
            graphics.fillRect(originX + Display2.screenWidth, originY, width - Display2.screenWidth, Display2.screenHeight);
            graphics.fillRect(originX, originY + Display2.screenHeight, Display2.screenWidth, height - Display2.screenHeight);
            graphics.fillRect(originX + Display2.screenWidth, originY + Display2.screenHeight, width - Display2.screenWidth, height - Display2.screenHeight);
        }
    }

    private void drawTileRegion(int tileX, int tileY, int tileWidth, int tileHeight) {
        Graphics graphics = Display2.mapGraphics;
        int endX = tileX + tileWidth;
        int endY = tileY + tileHeight;

        // Empty or negative regions draw nothing.
        if (tileX >= endX || tileY >= endY) {
            return;
        }

        // The tile offset is taken modulo the buffer's tile count so the region lands in its
        // ring-buffer slot.
        int startPx = ((tileX + (this.centerTileX - this.anchorX)) % this.bufferCols) * this.cellSize;
        int startPy = ((tileY + (this.centerTileY - this.anchorY)) % this.bufferRows) * this.cellSize;

        graphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);

        int rightPx = startPx + tileWidth * this.cellSize;
        int bottomPy = startPy + tileHeight * this.cellSize;

        // The region is cleared to colour 255 (pure blue) first, so tiles that return early in
        // drawTileCell leave that colour.
        graphics.setColor(255);

        // A region crossing the right or bottom buffer edge is cleared in pieces that continue
        // from the opposite edge.
        if (rightPx <= this.bufferWidth) {
            if (bottomPy <= this.bufferHeight) {
                fillWrappedRect(graphics, startPx, startPy, rightPx - startPx, bottomPy - startPy);
            } else {
                fillWrappedRect(graphics, startPx, startPy, rightPx - startPx, this.bufferHeight - startPy);
                fillWrappedRect(graphics, startPx, 0, rightPx - startPx, bottomPy - this.bufferHeight);
            }
        } else if (bottomPy <= this.bufferHeight) {
            fillWrappedRect(graphics, startPx, startPy, this.bufferWidth - startPx, bottomPy - startPy);
            fillWrappedRect(graphics, 0, startPy, rightPx - this.bufferWidth, bottomPy - startPy);
        } else {
            fillWrappedRect(graphics, startPx, startPy, this.bufferWidth - startPx, this.bufferHeight - startPy);
            fillWrappedRect(graphics, 0, startPy, rightPx - this.bufferWidth, this.bufferHeight - startPy);
            fillWrappedRect(graphics, startPx, 0, this.bufferWidth - startPx, bottomPy - this.bufferHeight);
            fillWrappedRect(graphics, 0, 0, rightPx - this.bufferWidth, bottomPy - this.bufferHeight);
        }

        // Single columns and rows use their own loops; the general case walks the area column by
        // column.
        if (tileWidth == 1) {
            int py = startPy;
            for (int ty = tileY; ty < endY; ty++) {
                if (py >= this.bufferHeight) {
                    py -= this.bufferHeight;
                }

                // Buffer cells map to map tiles scaled by pixelScale, so one cell samples every
                // pixelScale-th tile.
                drawTileCell(graphics, tileX * this.pixelScale, ty * this.pixelScale, startPx, py);
                py += this.cellSize;
            }
        } else if (tileHeight == 1) {
            int px = startPx;
            for (int tx = tileX; tx < endX; tx++) {
                if (px >= this.bufferWidth) {
                    px -= this.bufferWidth;
                }

                drawTileCell(graphics, tx * this.pixelScale, tileY * this.pixelScale, px, startPy);
                px += this.cellSize;
            }
        } else {
            int px = startPx;
            for (int tx = tileX; tx < endX; tx++) {
                if (px >= this.bufferWidth) {
                    px -= this.bufferWidth;
                }

                int py = startPy;
                for (int ty = tileY; ty < endY; ty++) {
                    if (py >= this.bufferHeight) {
                        py -= this.bufferHeight;
                    }

                    drawTileCell(graphics, tx * this.pixelScale, ty * this.pixelScale, px, py);
                    py += this.cellSize;
                }

                px += this.cellSize;
            }
        }
    }

    private void drawTileCell(Graphics graphics, int tileX, int tileY, int pixelX, int pixelY) {
        // Cells beyond the map stay the colour cleared above.
        if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
            return;
        }

        byte tileId = getTile(tileX, tileY);
        boolean drawEdge = false;

        // The colour depends only on which ID range the tile falls in; IDs 61..65 are the only
        // ones that check their neighbours.
        if (tileId <= 14) {
            graphics.setColor(0x3FA93F);
        } else if (15 <= tileId && tileId <= 23) {
            graphics.setColor(0x206E30);
        } else if (24 <= tileId && tileId <= 28) {
            graphics.setColor(0x9FBFBF);
        } else if (29 <= tileId && tileId <= 33) {
            graphics.setColor(0xFFC762);
        } else if (34 <= tileId && tileId <= 54) {
            graphics.setColor(0xF0F0F0);
        } else if (55 <= tileId && tileId <= 60) {
            graphics.setColor(0x42C7FF);
        } else if (66 <= tileId && tileId <= 74) {
            graphics.setColor(0xC77F3F);
        } else if (75 <= tileId) {
            graphics.setColor(0xF0F0F0);
        } else {
            // Tiles 61..65 are drawn only where a neighbour lies outside that range.
            int neighborX;

            // Neighbours are checked pixelScale tiles away so they match the sampling step; one
            // mismatching neighbour is enough.
            if ((neighborX = tileX + this.pixelScale) < mapWidth
                    && (getTile(neighborX, tileY) < 61 || 65 < getTile(neighborX, tileY))) {
                drawEdge = true;
            }

            if (!drawEdge && 0 <= (neighborX = tileX - this.pixelScale)
                    && (getTile(neighborX, tileY) < 61 || 65 < getTile(neighborX, tileY))) {
                drawEdge = true;
            }

            int neighborY;
            if (!drawEdge && (neighborY = tileY + this.pixelScale) < mapHeight
                    && (getTile(tileX, neighborY) < 61 || 65 < getTile(tileX, neighborY))) {
                drawEdge = true;
            }

            if (!drawEdge && 0 <= (neighborY = tileY - this.pixelScale)
                    && (getTile(tileX, neighborY) < 61 || 65 < getTile(tileX, neighborY))) {
                drawEdge = true;
            }

            if (!drawEdge) {
                return;
            }

            graphics.setColor(0x5AA0FF);
        }

        graphics.fillRect(pixelX, pixelY, this.cellSize, this.cellSize);
    }

    private static void drawView(Graphics graphics) {
        drawCachedView(graphics);
    }

    static void createCache() {
        if (offscreenImage == null) {
            // Rounds the screen up to whole 16-pixel tiles and adds one spare tile for scrolling:
            // 176 pixels gives (11+1)*16 = 192.
            int cacheW = ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16;
            int cacheH = ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16;
            offscreenImage = Image.createImage(cacheW, cacheH);
            offscreenGraphics = offscreenImage.getGraphics();
        }
    }

    /**
     * Resets the wrap periods to the map size and marks the cache for a full rebuild on the next
     * scroll.
     */
    private void setWrap(boolean wrapHorizontal, boolean wrapVertical) {
        wrapMapHeight = mapHeight;
        wrapMapWidth = mapWidth;
        wrapPeriodY = mapHeight;
        wrapPeriodX = mapWidth;
        cacheValid = false;
        wrapsHorizontally = wrapHorizontal;
        wrapsVertically = wrapVertical;
    }

    private void updateScroll() {
        int currentX = 0;

        scrollDy = 0;
        scrollDx = 0;
        int currentY = playerPos[0];
        int targetX = playerPos[1];

        // While pathLength counts down, the camera moves from (pathTargetX, pathTargetY) in the
        // direction chosen by moveDirection, pathIndex pixels per frame.
        if (0 < pathLength) {
            pathLength--;
            switch (moveDirection) {
                case 0:
                    scrollDy = -1;
                    break;
                case 1:
                    scrollDx = 1;
                    break;
                case 2:
                    scrollDy = 1;
                    break;
                case 3:
                    scrollDx = -1;
                    break;
            }

            // pathIndex must divide 16 and not be zero: pathIndex 4 gives 4 frames, and after 3 the
            // offset is 4*(4-3)=4 pixels.
            int totalFrames = 16 / pathIndex;
            currentX = pathIndex * (totalFrames - pathLength);
            currentY = pathTargetX;
            targetX = pathTargetY;
        }

        // The camera's pixel position is the tile times 16, minus the walk offset times the
        // direction step.
        lastScrollX = currentY * 16 - currentX * scrollDx;
        lastScrollY = targetX * 16 - currentX * scrollDy;
        // The camera is centred on the tile; the width leaves one tile's width out so the tile
        // itself ends up centred.
        lastScrollX -= (Display2.screenWidth - 16) >> 1;
        lastScrollY -= Display2.screenHeight >> 1;

        if (wrapsHorizontally) {
            int periodW = wrapPeriodX * 16;
            // With wrapping on, the camera is brought into 0..period-1 so it matches the wrapped
            // cache coordinates.
            while (lastScrollX < 0) {
                lastScrollX += periodW;
            }

            while (lastScrollX >= periodW) {
                lastScrollX -= periodW;
            }
        }

        if (wrapsVertically) {
            int periodH = wrapPeriodY * 16;
            while (lastScrollY < 0) {
                lastScrollY += periodH;
            }

            while (lastScrollY >= periodH) {
                lastScrollY -= periodH;
            }
        }

        // shiftCache must run before cacheValid is set, since it reads cacheValid to decide
        // between a partial update and a full rebuild.
        shiftCache();

        cacheStale = false;
        cacheValid = true;
    }

    // Scrolls the tile cache, redrawing only the uncovered strips unless a full redraw is needed.
    private void shiftCache() {
        boolean needsFullRedraw = cacheValid && !cacheStale ? false : true;
        if (!needsFullRedraw) {
            int deltaX = lastScrollX - cacheTileX * 16;

            if (deltaX < 0) {
                // Rounds the leftward move up to whole tiles: deltaX = -17 gives (17+15)/16 = 2
                // new columns.
                int overlap = (-deltaX + 15) / 16;

                // The cache is one tile wider than the screen needs, in tiles: a 240-pixel screen
                // gives (240+15)/16+1 = 16 columns, 256 pixels. A move of that many tiles or more
                // leaves nothing reusable.
                if (overlap >= (Display2.screenWidth + 16 - 1) / 16 + 1) {
                    needsFullRedraw = true;
                } else {
                    cacheTileX -= overlap;
                    cacheWrapX -= overlap;

                    if (cacheWrapX < 0) {
                        cacheWrapX += (Display2.screenWidth + 16 - 1) / 16 + 1;
                    }

                    // With horizontal wrapping the tile origin is kept within 0..wrapPeriodX-1 so it
                    // matches the map's period.
                    if (wrapsHorizontally && cacheTileX < 0) {
                        cacheTileX += wrapPeriodX;
                    }

                    renderCacheRegion(cacheTileX, cacheTileY, overlap, (Display2.screenHeight + 16 - 1) / 16 + 1);
                }
            } else if (deltaX > ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16 - Display2.screenWidth) {
                int overlap;
                // (deltaX - 1)/16 counts whole tiles passed: deltaX = 33 gives 2 columns to drop
                // on the left and fill on the right.
                if ((overlap = (deltaX - 1) / 16) >= (Display2.screenWidth + 16 - 1) / 16 + 1) {
                    needsFullRedraw = true;
                } else {
                    cacheTileX += overlap;
                    cacheWrapX += overlap;

                    if (cacheWrapX >= (Display2.screenWidth + 16 - 1) / 16 + 1) {
                        cacheWrapX -= (Display2.screenWidth + 16 - 1) / 16 + 1;
                    }

                    if (wrapsHorizontally && cacheTileX >= wrapPeriodX) {
                        cacheTileX -= wrapPeriodX;
                    }

                    // The new columns are the rightmost overlap columns of the shifted cache
                    // window.
                    renderCacheRegion(cacheTileX + ((Display2.screenWidth + 16 - 1) / 16 + 1) - overlap, cacheTileY, overlap, (Display2.screenHeight + 16 - 1) / 16 + 1);
                }
            }
        }

        if (!needsFullRedraw) {
            int deltaY = lastScrollY - cacheTileY * 16;

            if (deltaY < 0) {
                int overlap = (-deltaY + 15) / 16;

                if (overlap >= (Display2.screenHeight + 16 - 1) / 16 + 1) {
                    needsFullRedraw = true;
                } else {
                    cacheTileY -= overlap;
                    cacheWrapY -= overlap;

                    if (cacheWrapY < 0) {
                        cacheWrapY += (Display2.screenHeight + 16 - 1) / 16 + 1;
                    }

                    if (wrapsVertically && cacheTileY < 0) {
                        cacheTileY += wrapPeriodY;
                    }

                    // Only the top strip of overlap rows is redrawn; the rest of the cache stays
                    // in place.
                    renderCacheRegion(cacheTileX, cacheTileY, (Display2.screenWidth + 16 - 1) / 16 + 1, overlap);
                }
            } else if (deltaY > ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16 - Display2.screenHeight) {
                int overlap = (deltaY - 1) / 16;

                if (overlap >= (Display2.screenHeight + 16 - 1) / 16 + 1) {
                    needsFullRedraw = true;
                } else {
                    cacheTileY += overlap;
                    cacheWrapY += overlap;

                    if (cacheWrapY >= (Display2.screenHeight + 16 - 1) / 16 + 1) {
                        cacheWrapY -= (Display2.screenHeight + 16 - 1) / 16 + 1;
                    }

                    if (wrapsVertically && cacheTileY >= wrapPeriodY) {
                        cacheTileY -= wrapPeriodY;
                    }

                    renderCacheRegion(cacheTileX, cacheTileY + ((Display2.screenHeight + 16 - 1) / 16 + 1) - overlap, (Display2.screenWidth + 16 - 1) / 16 + 1, overlap);
                }
            }
        }

        if (needsFullRedraw) {
            // Integer division truncates toward zero, so a negative lastScrollX needs one more step
            // down to give the floor: lastScrollX = -5 gives tile -1, not 0.
            cacheTileX = lastScrollX / 16;
            if (lastScrollX < 0) {
                cacheTileX--;
            }

            if (wrapsHorizontally) {
                while (cacheTileX < 0) {
                    cacheTileX += wrapPeriodX;
                }

                while (cacheTileX >= wrapPeriodX) {
                    cacheTileX -= wrapPeriodX;
                }
            }

            cacheTileY = lastScrollY / 16;
            if (lastScrollY < 0) {
                cacheTileY--;
            }

            // The upper bound is only enforced when the origin started negative, unlike the
            // horizontal case, which always clamps both ways.
            if (wrapsVertically && cacheTileY < 0) {
                while (cacheTileY < 0) {
                    cacheTileY += wrapPeriodY;
                }

                while (cacheTileY >= wrapPeriodY) {
                    cacheTileY -= wrapPeriodY;
                }
            }

            // After a full redraw the ring buffer restarts with its origin at the buffer's
            // top-left.
            cacheWrapX = cacheWrapY = 0;
            renderCacheRegion(cacheTileX, cacheTileY, (Display2.screenWidth + 16 - 1) / 16 + 1, (Display2.screenHeight + 16 - 1) / 16 + 1);
        }
    }

    private void renderCacheRegion(int tileX, int tileY, int tileWidth, int tileHeight) {
        int endX = tileX + tileWidth;
        int endY = tileY + tileHeight;

        if (tileX >= endX || tileY >= endY) {
            return;
        }

        setCacheClip(0, 0, ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16, ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16);

        // Maps a tile coordinate to its slot in the ring buffer by rotating with cacheWrapX and
        // taking the column count modulo; the result is in pixels.
        int startPx = ((tileX + (cacheWrapX - cacheTileX)) % ((Display2.screenWidth + 16 - 1) / 16 + 1)) * 16;
        int startPy = ((tileY + (cacheWrapY - cacheTileY)) % ((Display2.screenHeight + 16 - 1) / 16 + 1)) * 16;

        // With wrapping on, scanning starts at the start of the map period containing tileX, so
        // the loops can reset the index to 0 when it reaches wrapMapWidth.
        int scanX = wrapsHorizontally ? tileX - tileX % wrapMapWidth : 0;
        int limitX = endX - scanX;
        int localX = tileX - scanX;

        int scanY = wrapsVertically ? tileY - tileY % wrapMapHeight : 0;
        int limitY = endY - scanY;
        int localY = tileY - scanY;
        // The vertical limit is saved because the inner loop shrinks its own copy on each wrap and
        // every column must start from the full range.
        int originalLimitY = limitY;

        if (tileWidth == 1) {
            int py = startPy;

            for (int ty = localY; ty < limitY; ty++) {
                // On reaching the map's height the row index restarts at 0 and the limit drops by
                // one period, so the total number of rows drawn stays the same.
                if (wrapsVertically && ty == wrapMapHeight) {
                    limitY -= wrapMapHeight;
                    ty = 0;
                }

                // Pixel positions wrap at the cache height so strips that cross the buffer edge
                // continue at the top.
                if (py >= ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16) {
                    py -= ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16;
                }

                drawTile(offscreenGraphics, localX, ty, startPx, py);
                py += 16;
            }

            return;
        }

        if (tileHeight == 1) {
            int px = startPx;

            for (int tx = localX; tx < limitX; tx++) {
                if (wrapsHorizontally && tx == wrapMapWidth) {
                    limitX -= wrapMapWidth;
                    tx = 0;
                }

                if (px >= ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16) {
                    px -= ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16;
                }

                drawTile(offscreenGraphics, tx, localY, px, startPy);
                px += 16;
            }

            return;
        }

        int px = startPx;

        for (int tx = localX; tx < limitX; tx++) {
            if (wrapsHorizontally && tx == wrapMapWidth) {
                limitX -= wrapMapWidth;
                tx = 0;
            }

            if (px >= ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16) {
                px -= ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16;
            }

            int py = startPy;
            int loopLimitY = originalLimitY;

            for (int ty = localY; ty < loopLimitY; ty++) {
                if (wrapsVertically && ty == wrapMapHeight) {
                    loopLimitY -= wrapMapHeight;
                    ty = 0;
                }

                if (py >= ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16) {
                    py -= ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16;
                }

                drawTile(offscreenGraphics, tx, ty, px, py);
                py += 16;
            }

            px += 16;
        }
    }

    private static void drawCachedView(Graphics graphics) {
        int destX = cacheWrapX * 16;
        int destY = cacheWrapY * 16;
        // drawX is the screen's top-left in cache pixels, found by rotating lastScrollX by the
        // ring-buffer origin.
        int drawX = (cacheWrapX - cacheTileX) * 16 + lastScrollX;
        int drawY = (cacheWrapY - cacheTileY) * 16 + lastScrollY;

        if (drawX > ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16) {
            drawX -= ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16;
        }

        if (drawY > ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16) {
            drawY -= ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16;
        }

        // If the view ends before the buffer's right edge, one horizontal piece is enough;
        // otherwise the copy is split where the ring wraps.
        boolean fullRight = drawX < destX || drawX <= ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16 - Display2.screenWidth;
        boolean fullBottom = drawY < destY || drawY <= ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16 - Display2.screenHeight;

        int viewportX;
        int viewportY;
        int viewportW;
        int viewportH;
        int srcX;
        int srcY;
        int splitW;
        int splitH;

        if (fullRight) {
            if (fullBottom) {
                viewportX = 0;
                viewportY = 0;
                viewportW = Display2.screenWidth;
                viewportH = Display2.screenHeight;
                srcX = 0 - drawX;
                srcY = 0 - drawY;
            } else {
                // splitH is the height left before the cache's bottom edge; the rest of the screen
                // is filled from the cache top.
                splitH = ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16 - drawY;
                drawCachedRect(0, 0, Display2.screenWidth, splitH, 0 - drawX, 0 - drawY, graphics);
                viewportX = 0;
                viewportY = 0 + splitH;
                viewportW = Display2.screenWidth;
                viewportH = Display2.screenHeight - splitH;
                srcX = 0 - drawX;
                srcY = 0 + splitH;
            }
        } else if (fullBottom) {
            splitW = ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16 - drawX;
            drawCachedRect(0, 0, splitW, Display2.screenHeight, 0 - drawX, 0 - drawY, graphics);
            viewportX = 0 + splitW;
            viewportY = 0;
            viewportW = Display2.screenWidth - splitW;
            viewportH = Display2.screenHeight;
            srcX = 0 + splitW;
            srcY = 0 - drawY;
        } else {
            splitW = ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16 - drawX;
            splitH = ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16 - drawY;
            // When both axes wrap the screen is drawn in four quadrants, three here and the last
            // through the shared call below.
            drawCachedRect(0, 0, splitW, splitH, 0 - drawX, 0 - drawY, graphics);
            drawCachedRect(0 + splitW, 0, Display2.screenWidth - splitW, splitH, 0 + splitW, 0 - drawY, graphics);
            drawCachedRect(0, 0 + splitH, splitW, Display2.screenHeight - splitH, 0 - drawX, 0 + splitH, graphics);
            viewportX = 0 + splitW;
            viewportY = 0 + splitH;
            viewportW = Display2.screenWidth - splitW;
            viewportH = Display2.screenHeight - splitH;
            srcX = 0 + splitW;
            srcY = 0 + splitH;
        }

        drawCachedRect(viewportX, viewportY, viewportW, viewportH, srcX, srcY, graphics);

        // The clip is restored to the full screen so later drawing is not limited to the last
        // quadrant.
        setClipRect(0, 0, Display2.screenWidth, Display2.screenHeight, graphics);
    }

    private static void drawCachedRect(int clipX, int clipY, int clipW, int clipH, int drawX, int drawY, Graphics graphics) {
        // A zero or negative height means that piece has nothing to show, so the clip is not
        // changed and nothing is drawn.
        if (clipH <= 0) {
            return;
        }

        setClipRect(clipX, clipY, clipW, clipH, graphics);
        // Anchor 20 is TOP|LEFT; the negative offsets slide the wanted part of the cache under the
        // clip.
        graphics.drawImage(offscreenImage, drawX, drawY, 20);
    }

    private static void setClipRect(int clipX, int clipY, int clipW, int clipH, Graphics graphics) {
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    private static void setCacheClip(int clipX, int clipY, int clipW, int clipH) {
        offscreenGraphics.setClip(clipX, clipY, clipW, clipH);
    }

    // Tiles outside the map use the area's default tile; the tileset holds 16 tiles per row.
    private void drawTile(Graphics graphics, int tileX, int tileY, int destX, int destY) {
        // wrapMapWidth and wrapMapHeight are set to the map size by setWrap, so any index outside
        // them takes the area's default tile.
        byte tileId = tileX < 0 || tileX >= wrapMapWidth || tileY < 0 || tileY >= wrapMapHeight
                ? defaultTiles[GameScreen.gameState.mapId]
                : getTile(tileX, tileY);

        // Tile IDs are laid out row by row: ID 35 comes from row 2, column 3, at pixel (48, 32).
        int sourceY = tileId / 16 * 16;
        int sourceX = tileId % 16 * 16;

        // Clipping to one 16x16 cell lets the whole tileset image be drawn while only the wanted
        // tile appears.
        graphics.setClip(destX, destY, 16, 16);
        graphics.drawImage(cachedImages[GameScreen.gameState.layer], destX - sourceX, destY - sourceY, 20);
    }
}

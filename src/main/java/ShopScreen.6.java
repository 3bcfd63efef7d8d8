public final class ShopScreen extends GameScreen {

    public BattleScene gameState2;
    public CardBattleScreen view;
    public int buttonNo;
    public int curMap;
    public static SpriteSheet2 leftPanel;
    public static SpriteSheet2 itemImages;
    public static SpriteSheet2 effectSprite;
    public int cursorY = 53;
    public int animStep;
    public int curSave;
    public boolean pauseButtonCheck = false;
    public int elapsedFrames;
    public int animFrame;
    public int columnCount = 4;
    public int playTimeMinutes;
    public int frameStep;
    public static short[][] itemTable;
    public boolean active = false;
    int idleFrames = 0;
    public int menuTick;
    public int groupIndex;
    public boolean autoAdvance;
    public int displayStep;
    public int afterState;
    public int effectVolume;
    public int delayTicks = 0;
    public SpriteSheet2 activeOverlay;
    public int[] itemList;
    public static boolean isPaused;
    public static PagedMenu confirmButton;

    // Runs one tick of the restore/revive service menu and returns the next state.
    private int runStateMachine(int state, int option, int row) {
        if (autoAdvance && (state == 1 || state == 2 || state == 10 || state == 11)
            && (Display2.frameCount % 10) == 0
            && !GameScreen.isSoundPlaying(0, 7) && !GameScreen.isSoundPlaying(0, 19)) {
            GameScreen.playSound(0, 7);
        }
        if (delayTicks != 0) {
            delayTicks--;
        } else {
            switch (state) {
                case 0 -> {
                    GameScreen.stopSound(0);
                    animFrame = 1;
                    updateStatusIcons(0);
                    idleFrames = 0;
                    if (confirmButton == null) {
                        initButtons();
                    }
                    if (option == 0) {
                        GameScreen.setSoftKeys(149, 91);
                        state = 1;
                        effectVolume = 0;
                        afterState = 16;
                        confirmButton.itemTexts = new byte[][]{
                            Display2.getText(90),
                            Display2.getText(91)
                        };
                    } else {
                        GameScreen.enterMode(10);
                        itemList = collectSelectableSlots();
                        state = 10;
                        if (itemList != null) {
                            GameScreen.setSoftKeys(149, 91);
                            afterState = 21;
                        } else {
                            GameScreen.setSoftKeys(-1, 91);
                            afterState = 20;
                        }
                        confirmButton.itemTexts = new byte[][]{
                            Display2.getText(38),
                            Display2.getText(39)
                        };
                    }
                    updateButtonBounds();
                    confirmButton.selected = 0;
                    confirmButton.visibleRows = 0;
                    confirmButton.relayout();
                    confirmButton.compact = true;
                }
                case 1 -> {
                    confirmButton.handleInput();
                    if (Display2.isKeyPressed(8192L, 8192L)) {
                        GameScreen.playSound(1, 8);
                        state = 12;
                        resetGame();
                    } else if (Display2.isKeyPressed(20512L, 20512L)) {
                        if (confirmButton.selected == 0) {
                            // Gold is only checked here, not deducted; the charge happens later,
                            // in state 2 for the restore service or in reviveMember for a revive,
                            // so a purchase with too little gold never changes the save.
                            if (GameScreen.currentSave.gold >= GameScreen.prices[row][option]) {
                                animStep = 0;
                                if (option == 0) {
                                    GameScreen.playSound(1, 1);
                                    afterState = 17;
                                    confirmButton.itemTexts[0] = Display2.getText(38);
                                    confirmButton.itemTexts[1] = Display2.getText(39);
                                    GameScreen.setSoftKeys(149, 150);
                                    // Restore goes through a second confirmation in state 2, and
                                    // this early return skips the shared confirmButton reset and
                                    // the effectVolume/displayStep handling at the end of the
                                    // method for this tick.
                                    return 2;
                                }
                                GameScreen.setSoftKeys(-2, -2);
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
                    confirmButton.handleInput();
                    if (Display2.isKeyPressed(8192L, 8192L)) {
                        GameScreen.playSound(1, 8);
                        afterState = 16;
                        state = 1;
                        GameScreen.setSoftKeys(149, 91);
                        confirmButton.itemTexts[0] = Display2.getText(90);
                        confirmButton.itemTexts[1] = Display2.getText(91);
                    } else if (Display2.isKeyPressed(20512L, 20512L)) {
                        GameScreen.playSound(1, 1);
                        if (confirmButton.selected == 0) {
                            if (GameScreen.currentSave.gold >= GameScreen.prices[row][option]) {
                                isPaused = true;
                                afterState = 18;
                                // Gold is deducted only after the second check, so it cannot go
                                // below zero through this path even if gold changed between states
                                // 1 and 2.
                                GameScreen.currentSave.gold -= GameScreen.prices[row][option];
                                // Mode 0 is the full restore, adding 1000 HP and 10 to each point,
                                // each capped at its maximum.
                                restoreMembers(0);
                                GameScreen.setSoftKeys(-1, -1);
                                state = 8;
                            } else {
                                displayStep = 10;
                                effectVolume = 10;
                                afterState = 16;
                            }
                        } else {
                            GameScreen.setSoftKeys(149, 91);
                            afterState = 16;
                            confirmButton.itemTexts[0] = Display2.getText(90);
                            confirmButton.itemTexts[1] = Display2.getText(91);
                            state = 1;
                        }
                    }
                }
                case 3 -> {
                    GameScreen.setSoftKeys(149, 150);
                    // subState holds the slot chosen earlier, so returning to state 3 keeps the
                    // cursor on the same slot.
                    GameScreen.screenMode = subState;
                    GameScreen.initBottomMenu();
                    GameScreen.inTopPanel = false;
                    GameScreen.bannerVisible = false;
                    for (int k = 0; k < 3; k++) {
                        // Only the first entry is queued with false, which keeps the remaining
                        // rows from being treated as the first row.
                        GameScreen.queueState(GameScreen.partyMembers[k], k + 1, k != 0);
                    }
                    GameScreen.setBanner(Display2.getText(83));
                    GameScreen.queueMessage(Display2.getText(84), false);
                    GameScreen.layoutBottomPanel();
                    GameScreen.setBottomSelection(GameScreen.screenMode);
                    state = 4;
                }
                case 4 -> {
                    switch (GameScreen.getBottomMenuId()) {
                        case -1 -> GameScreen.screenMode = GameScreen.getBottomSelection();
                        case -2 -> {
                            GameScreen.playSound(1, 8);
                            // Clearing partyMembers forces state 8 to reload all three saves the
                            // next time this menu is entered.
                            GameScreen.partyMembers = null;
                            state = 12;
                            resetGame();
                        }
                        default -> {
                            subState = GameScreen.screenMode;
                            GameScreen.playSound(1, 1);
                            state = 5;
                        }
                    }
                }
                case 5 -> {
                    GameScreen.assignIcon(GameScreen.currentSave);
                    GameScreen.initBottomMenu();
                    GameScreen.inTopPanel = true;
                    GameScreen.bannerVisible = false;
                    GameScreen.queueState(GameScreen.currentSave, -1, false);
                    GameScreen.setBanner(Display2.getText(83));
                    byte[] basicRow;
                    // Slots are shown counting from 1, so subState 0 is displayed as slot 1.
                    GameScreen.queueMessage(basicRow = Display2.encodeText(GameScreen.getString(85) + " " + (1 + subState)), false);
                    GameScreen.queueMessage(Display2.getText(86), true);
                    // The extra option appears only when the first member of the stored party has
                    // a nonzero maxHp.
                    if (GameScreen.partyMembers[subState].members[0].maxHp != 0) {
                        GameScreen.queueMessage(Display2.getText(87), true);
                    }
                    GameScreen.layoutBottomPanel();
                    GameScreen.setBottomSelection(0);
                    GameScreen.screenMode = 1;
                    GameScreen.itemMenu.selected = 1;
                    state = 6;
                }
                case 6 -> {
                    switch (GameScreen.itemMenu.handleInput()) {
                        case -1 -> {
                        }
                        case -2 -> {
                            GameScreen.playSound(1, 8);
                            state = 3;
                        }
                        default -> {
                            GameScreen.screenMode = GameScreen.itemMenu.selected;
                            if (GameScreen.screenMode == 0) {
                                GameScreen.playSound(1, 1);
                                state = 20;
                                GameScreen.setSoftKeys(-2, -2);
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
                    GameScreen.setSoftKeys(-1, -1);
                    animStep = 0;
                    // cursorStep is taken before the party list is rebuilt, so state 3 reopens on
                    // the previously chosen slot.
                    subState = GameScreen.cursorStep;
                    GameScreen.partyMembers = new SaveData[3];
                    for (int i = 0; i < GameScreen.partyMembers.length; i++) {
                        GameScreen.partyMembers[i] = GameScreen.loadGameState(i);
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
                            if (GameScreen.itemCount > 0) {
                                GameScreen.itemCount--;
                            } else {
                                GameScreen.itemCount = itemList.length - 1;
                            }
                        } else if (Display2.isKeyPressed(262400L, 262160L) || Display2.isKeyPressed(65600L, 65792L)) {
                            GameScreen.playSound(1, 0);
                            if (GameScreen.itemCount < itemList.length - 1) {
                                GameScreen.itemCount++;
                            } else {
                                GameScreen.itemCount = 0;
                            }
                        } else if (Display2.isKeyPressed(65600L, 65792L)) {
                            GameScreen.playSound(1, 0);
                            GameScreen.itemCount = 0;
                        } else if (Display2.isKeyPressed(32784L, 32772L)) {
                            GameScreen.playSound(1, 0);
                            GameScreen.itemCount = itemList.length - 1;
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
                    isPaused = true;
                    CardBattleScreen.stepCounter++;
                    // The revive is applied once the animation has finished. If reviveMember
                    // returns false because the slot is no longer down, the state stays 11 and the
                    // check runs again on the next tick.
                    if (GameScreen.mapSprite.isFinished(1, CardBattleScreen.stepCounter) && reviveMember(itemList[GameScreen.itemCount])) {
                        // The list is rebuilt after every revive and becomes null once no member
                        // is down, so itemCount is clamped to stay inside the shorter list.
                        itemList = collectSelectableSlots();
                        if (itemList != null && GameScreen.itemCount >= itemList.length) {
                            GameScreen.itemCount = itemList.length - 1;
                        }
                        updateStatusIcons(0);
                        isPaused = true;
                        state = 10;
                        // When no member is left to revive, the confirm soft key is hidden by
                        // passing -1.
                        GameScreen.setSoftKeys(itemList == null ? -1 : 149, 91);
                    }
                }
                case 20 -> {
                    // The current save is written to slot subState and then mirrored into
                    // partyMembers so the slot list shows it without a reload.
                    GameScreen.storeSave(GameScreen.currentSave, subState);
                    GameScreen.partyMembers[subState] = GameScreen.currentSave;
                    state = 7;
                    GameScreen.setSoftKeys(-1, 150);
                }
                default -> {
                }
            }
        }
        // Whichever state set 12 during this tick, the sound and the overlay are released here,
        // after the switch.
        if (state == 12) {
            GameScreen.stopSound(0);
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
            if ((GameScreen.currentSave.members[i].status & 1) == 0) {
                for (int j = 0; j < 8; j++) {
                    GameScreen.currentSave.members[i].points[j] += mpGain;
                    if (GameScreen.currentSave.members[i].points[j] > GameScreen.currentSave.members[i].maxPoints[j]) {
                        GameScreen.currentSave.members[i].points[j] = GameScreen.currentSave.members[i].maxPoints[j];
                    }
                }
                GameScreen.currentSave.members[i].hp += hpGain;
                if (GameScreen.currentSave.members[i].hp > GameScreen.currentSave.members[i].maxHp) {
                    GameScreen.currentSave.members[i].hp = GameScreen.currentSave.members[i].maxHp;
                }
            }
        }
    }

    // Returns the slots of members that are down, or null when there are none.
    private static int[] collectSelectableSlots() {
        int deadCount = 0;
        for (int i = 0; i < 4; i++) {
            if ((GameScreen.currentSave.members[i].status & 1) != 0) {
                deadCount++;
            }
        }
        if (deadCount == 0) {
            return null;
        }
        int[] slots = new int[deadCount];
        int pos = 0;
        for (int i = 0; i < 4; i++) {
            if ((GameScreen.currentSave.members[i].status & 1) != 0) {
                slots[pos] = i;
                pos++;
            }
        }
        return slots;
    }

    // Revives a downed member with 1 HP and charges the service price.
    private boolean reviveMember(int slotIndex) {
        if ((GameScreen.currentSave.members[slotIndex].status & 1) != 0) {
            GameScreen.currentSave.members[slotIndex].status = 0;
            GameScreen.currentSave.members[slotIndex].hp = 1;
            GameScreen.currentSave.gold -= GameScreen.prices[groupIndex][menuTick];
            return true;
        }
        return false;
    }
}

/*
 * Provides the shared base for the game's screens: subclasses draw through paint and identify
 * themselves with getScreenId, while a large body of static fields and helpers holds the party
 * save data, a slot-indexed sprite cache, the option and help menus, message queues, sound mapping
 * and a paged text scroller that every screen shares. Save data flows from a record or resource
 * block through loadGameState into SaveData objects, and saveGameState writes the same byte layout
 * back while refreshing a per-slot byte cache. Menus live in a small stack that clearMenus resets
 * and pushMenu fills, with the last entry painted on top and read by getInput. initSpriteCache
 * must run before any loadSprite call, and a ResourceReader pack must be open while a sprite
 * loads. The text scroller expects startTextScroll before advanceTextScroll, advancePage or
 * drawTextScroll, and it takes turns with drawing through the textDirty flag.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Instance fields cover the menu stack, the play-time clock and per-screen layout values; much of
 * the rest, including gameState and the caches, is static and so outlives any one screen.
 */
public abstract class GameScreen {

    public abstract void paint(Graphics g);

    public abstract int getScreenId();

    public void onEnter() {
    }

    // =========================================================================
    //  Menu / sub-menu stack
    // =========================================================================

    PagedMenu currentMenu;
    /**
     * Holds up to ten menus, bottom first; pushMenu writes at index menuCount, so at most ten
     * pushes may follow each clearMenus.
     */
    PagedMenu[] menuStack = new PagedMenu[10];
    /**
     * Number of filled entries; drawMenus and activateMenu only look at indexes below it.
     */
    int menuCount;
    /**
     * When false, drawMenus paints nothing; clearMenus turns it back on.
     */
    boolean stackVisible;

    /**
     * Drops every menu reference and clears currentMenu, so getActiveMenuId returns -1 and
     * getInput must not be called until a menu is pushed again.
     */
    final void clearMenus() {
        currentMenu = null;
        for (int i = 0; i < menuStack.length; i++) menuStack[i] = null;
        menuCount = 0;
        stackVisible = true;
    }

    /**
     * Appends m and makes it current; being last, it is painted after, and so over, the menus
     * pushed before it.
     */
    final void pushMenu(PagedMenu m) {
        menuStack[menuCount] = m;
        currentMenu = m;
        menuCount++;
    }

    final void drawMenus(Graphics g) {
        if (!stackVisible) return;
        for (int i = 0; i < menuCount; i++) {
            menuStack[i].paint(g);
        }
    }

    /**
     * Reports the current menu's row through getRow, or -1 when no menu is current, as after
     * clearMenus.
     */
    final int getActiveMenuId() {
        if (currentMenu == null) return -1;
        return currentMenu.getRow();
    }

    /**
     * Shows m and moves it to the top of the stack so that it paints last and becomes current.
     */
    final void activateMenu(PagedMenu m) {
        m.visible = true;

        // With an empty stack, or when m is already on top, it returns here and currentMenu is
        // left as it was rather than set to m.
        if (menuCount == 0 || menuStack[menuCount - 1] == m) return;

        // Moving A in a stack [A, B, C]: B and C shift down one place and A goes to the end,
        // giving [B, C, A]. If m is not in the stack nothing moves, yet m still becomes current
        // below.
        for (int i = 0; i < menuCount; i++) {
            if (menuStack[i] == m) {
                for (int j = i + 1; j < menuCount; j++) {
                    menuStack[j - 1] = menuStack[j];
                }
                menuStack[menuCount - 1] = m;
            }
        }
        currentMenu = m;
    }

    /**
     * Only hides m; it stays in the stack and may still be currentMenu, so getInput keeps reading
     * it.
     */
    static void deactivateMenu(PagedMenu m) {
        m.visible = false;
    }

    /**
     * Passes input handling to the current menu; currentMenu must be set, since a null one throws
     * NullPointerException.
     */
    final int getInput() {
        return currentMenu.handleInput();
    }

    /**
     * Resets input, then setRunning with the present flag keeps the clock running or stopped but
     * rebases it at the current time, so time since the last updatePlayTime is dropped rather than
     * counted.
     */
    public final void releaseResources() {
        Display2.resetInput(true);
        setRunning(timerActive);
        // the map sprite's slot 23 is freed only when it is the one currently in use
        if (mapSprite != null && mapSprite == spriteCache[23]) {
            releaseSprite(23);
            mapSprite = null;
        }
    }

    // =========================================================================
    //  Sprite cache
    // =========================================================================

    static SpriteSheet2[] spriteCache;
    /**
     * spriteCacheLayoutBlock and spriteCacheImageBlock record the resource blocks each slot was
     * loaded from; releaseSprite sets both to -1 so ordinary block numbers no longer match.
     */
    static int[] spriteCacheLayoutBlock;
    static int[] spriteCacheImageBlock;
    /**
     * Compared with ResourceReader.resourcePrefix by reference (==), so a cache hit needs the very
     * String object that was current at load time; an equal string held in another object counts
     * as a miss.
     */
    static String[] spriteCacheKey;

    /**
     * Must run before the first loadSprite or releaseSprite, which index these arrays directly. Of
     * the 72 slots, 10 to 21 are freed by releaseUiSprites, 23 holds mapSprite, 30 to 58 are freed
     * by releaseItemSprites and 61 to 64 by releaseEffectSprites.
     */
    static void initSpriteCache() {
        spriteCache = new SpriteSheet2[72];
        spriteCacheLayoutBlock = new int[72];
        spriteCacheImageBlock = new int[72];
        spriteCacheKey = new String[72];
    }

    /**
     * Loads without choosing a frame; -1 is the marker the four-argument form tests for.
     */
    static SpriteSheet2 loadSprite(int slot, int layoutBlock, int imageBlock) {
        return loadSprite(slot, layoutBlock, imageBlock, -1);
    }

    /**
     * Returns the slot's cached sheet when its layout block, image block and resource prefix all
     * match the request; otherwise loads both blocks into the slot from the ResourceReader pack
     * the caller has opened, records the keys and returns the sheet. The same object may reach
     * several callers, so changes made to the result, as loadMapSprite does, land on the cached
     * copy.
     */
    static SpriteSheet2 loadSprite(int slot, int layoutBlock, int imageBlock, int frame) {
        if (spriteCache[slot] != null
                && spriteCacheLayoutBlock[slot] == layoutBlock
                && spriteCacheImageBlock[slot] == imageBlock
                && spriteCacheKey[slot] == ResourceReader.resourcePrefix) {
            return spriteCache[slot];
        }

        // A slot that is empty or holds a sheet whose loaded flag is false gets a fresh
        // SpriteSheet2; the old reference is cleared and System.gc requested first so its memory
        // can be reclaimed before the new one is built. A sheet with the flag set is kept and
        // loaded into again.
        if (spriteCache[slot] == null || !spriteCache[slot].loaded) {
            spriteCache[slot] = null;
            System.gc();
            spriteCache[slot] = new SpriteSheet2();
        }

        // A kept sheet with its loaded flag set has mirrorAxis reset to -1 and spacingMode to 0
        // before reloading, so settings a caller changed on the earlier contents do not carry
        // over.
        if (spriteCache[slot].loaded) {
            spriteCache[slot].mirrorAxis = -1;
            spriteCache[slot].spacingMode = 0;
        }

        // The layout block must be read before the image block. Each seekResource positions the reader
        // for the call that follows it.
        ResourceReader.seekResource(layoutBlock);
        spriteCache[slot].load();

        ResourceReader.seekResource(imageBlock);
        spriteCache[slot].loadImage(false);

        // The keys are stored only after both loads, so the next request for the same blocks and
        // prefix returns this sheet at the top of the method.
        spriteCacheLayoutBlock[slot] = layoutBlock;
        spriteCacheImageBlock[slot] = imageBlock;
        spriteCacheKey[slot] = ResourceReader.resourcePrefix;

        // With a frame given, that frame is selected and the frame set's release is called right
        // after; both follow the image load above.
        if (frame != -1) {
            spriteCache[slot].frameSet.selectFrame(frame);
            spriteCache[slot].frameSet.release();
        }

        return spriteCache[slot];
    }

    /**
     * Frees slots 30 to 58, 29 in all, then requests one collection for the whole batch.
     */
    static void releaseItemSprites() {
        for (int i = 0; i < 29; i++) releaseSprite(30 + i);
        System.gc();
    }

    /**
     * Frees slots 61 to 64, then requests one collection.
     */
    static void releaseEffectSprites() {
        for (int i = 0; i < 4; ++i) {
            releaseSprite(61 + i);
        }

        System.gc();
    }

    /**
     * Frees slots 10 to 21, then requests one collection.
     */
    static void releaseUiSprites() {
        for (int i = 0; i < 12; i++) releaseSprite(10 + i);
        System.gc();
    }

    /**
     * Invalidates the slot's block keys so the next loadSprite reloads it. The sheet object is
     * dropped only when its loaded flag is false; one with the flag set stays in the slot, and
     * loadSprite then reloads into that same object. An empty slot is left alone.
     */
    static void releaseSprite(int slot) {
        if (spriteCache[slot] != null) {
            spriteCacheLayoutBlock[slot] = -1;
            spriteCacheImageBlock[slot] = -1;

            if (!spriteCache[slot].loaded) {
                spriteCache[slot] = null;
                System.gc();
            }
        }
    }

    /**
     * Fetches text bytes by id from Display2 and converts them to a String, for labels built by
     * concatenation such as the option messages below.
     */
    public static String getString(int id) {
        return Display2.toText(Display2.getText(id));
    }

    public int memberCursor[] = new int[2];

    // =========================================================================
    //  Fields
    // =========================================================================

    static final int[] charWidthIndex = new int[]{
        0, 3, 6, 9, 12, 15, 18, 21, 24, 25, 27, 28
    };
    static final int[] tsPackOffsets = new int[]{
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 13, 14, 15, 16, 18, 19, 20
    };
    /**
     * Passed to ResourceReader.open with the name "mg" and count 80 by loadSpecialSprite; its last
     * entry equals that count.
     */
    static final int[] mgPackOffsets = {
        0, 1, 2, 3, 4, 9, 17, 18, 20, 21, 24, 25, 26, 27, 28, 29, 30, 31, 33, 34, 35, 36, 37, 38, 39, 40, 43, 44, 45, 46, 47, 48, 49, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 66, 67, 68, 71, 72, 75, 76, 77, 78, 79, 80
    };
    static final int[] msPackOffsets = new int[]{
        0, 7, 11, 15, 21, 25, 29, 31, 35, 39, 43, 47, 51, 55, 59, 63, 67, 71, 75, 79, 83, 87, 91, 93, 95, 99, 103, 105, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116
    };
    static final int[] chPackOffsets = new int[]{
        0, 3, 5, 7, 9, 11, 13, 14, 17, 18, 21, 22, 25, 26, 29, 31, 33, 35, 37, 38, 41, 42, 45, 46, 48
    };
    static final int[] npPackOffsets = new int[]{
        0, 6, 11, 15, 21, 25, 31, 37, 41, 47, 55, 58
    };
    static final int[] wPackOffsets = new int[]{
        0, 3, 7, 9, 11, 13, 15, 19, 21, 24, 25, 26
    };
    static final int[] cPackOffsets = new int[]{
        0, 5, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 25, 27, 28
    };
    static final int[] cpPackOffsets = new int[]{
        0, 4, 12, 15, 28, 30
    };
    static final int[] mPackOffsets = new int[]{
        0, 1, 5, 8, 10, 16, 19, 23, 28, 32, 35, 43, 50, 55, 58, 61, 66, 69
    };
    /**
     * Passed to ResourceReader.open with the name "ss" and count 49 in loadGameState; like
     * mgPackOffsets it ends with the count passed alongside it.
     */
    static final int[] ssPackOffsets = new int[]{
        0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 49
    };
    /**
     * Seeded from the clock when the class loads, so sequences differ between runs.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public static int musicIndex = 0;
    public int currentValue;
    public int targetValue;
    public static boolean dirtyFlag;
    public static boolean needRepaint;
    public static int tickCount;
    /**
     * While above zero, drawChoiceMenu draws nothing and drawSoftKeyHints draws only the empty
     * bar; handleMenuInput sets it to 2 when the locale row changes.
     */
    public static int localeReloadTimer = 0;
    /**
     * The live party and world state; the inventory, equipment and stat helpers below read and
     * change this object, and releaseState refreshes its placeName.
     */
    public static SaveData gameState = new SaveData();
    public static byte formationBytes[];
    public static byte encounterBytes[];
    public static char spellRecords[][];
    public static char itemRecords[][];
    public static short weaponRecords[][];
    public static short armorRecords[][];
    public static short shopStock[][][] = new short[6][][];
    public static short servicePrices[][] = new short[7][2];
    public static int experienceTable[];
    /**
     * Rows are read as {minX, minY, maxX, maxY} against the party position in assignPlaceName; the
     * last row is also the result for tiles 61 to 65.
     */
    public static short areaBounds[][];
    public static int currentSaveSlot;
    public static SpriteSheet2 headerSprite;
    public static SpriteSheet2 frameSprite;
    public static SpriteSheet2 arrowSprite;
    public static SpriteSheet2 highlightSprite;
    public static SpriteSheet2 bannerSprite;
    public static SpriteSheet2 classSprite;
    public static SpriteSheet2 spriteSet[];
    public static SpriteSheet2 mapSprite;
    public static SpriteSheet2 statusIconSprite;
    /**
     * timerActive, lastTimeMs and timeRemainder form this screen's play-time clock: setRunning
     * starts or stops it, and updatePlayTime turns elapsed milliseconds into whole seconds on
     * gameState.playTime, carrying the leftover in timeRemainder.
     */
    public boolean timerActive;
    public long lastTimeMs;
    public long timeRemainder;
    /**
     * Indexed by mapId. Entry 0 is added to 1100 to get a place text id, and the sign of entry 1
     * picks between text 1130, text 1131 and the plain place text in assignPlaceName.
     */
    public static byte mapPlaces[][];
    /**
     * Ten bytes per record, read by readUnitRecord at offset 10 * index.
     */
    static byte classRecords[];
    public static SaveData savedGames[];
    protected int subState;
    /**
     * Text ids for the left and right sides of the soft-key bar; -1 leaves a side empty, and both
     * -1 hide the bar.
     */
    public static int leftHintId, rightHintId;
    static byte messageBytes[];
    /**
     * Counts the tickMessage calls left before the message panel is cleared; drawMessage draws
     * only while it is above zero.
     */
    static int messageTimer;
    public static int selectedSpell;
    public static int pickedSlot;
    public static int listCursor;
    public static int memberIndex;
    public static PagedMenu helpMenu;
    public static int loadStep = 0;
    public static SpriteSheet2 loadingSprite = null;
    public static PagedMenu yesNoMenu = null;
    /**
     * Topic title ids; position i matches helpTextIds[i], and setHelpTopic and drawHelpPage use
     * one index for both.
     */
    public static final int helpTopicIds[] = {
        224, 225, 226, 227, 228, 229, 230, 231, 232, 233
    };
    public static int helpTopic = 0;
    public static int helpScroll = 0;
    public static int helpHeight = 0;
    /**
     * Per entry of the open help topic: {text id, top y, bottom y} within the scrolled list,
     * filled by setHelpTopic; its 18 rows set the cap on entries per topic.
     */
    public static int helpLayout[][] = new int[18][3];
    public static int helpEntryCount = 0;
    /**
     * Text ids per topic in display order; an id may repeat, as 322 does in topic 7, and each
     * occurrence becomes its own entry.
     */
    public static final int helpTextIds[][] = {
        new int[]{234},
        new int[]{235},
        new int[]{236},
        new int[]{237},
        new int[]{238},
        new int[]{239},
        new int[]{
            250, 253
        },
        new int[]{
            261, 322, 262, 322, 263, 264, 265, 266, 267, 322, 270, 
            322, 268, 269, 322, 271
        },
        new int[]{272},
        new int[]{273}
    };
    /**
     * Raw save bytes for slots 0 to 3. With saveCacheValid set, a null entry means the slot is
     * known to be empty; with it clear, loadGameState reads the record store and fills the entry.
     * Options use record 4, which is not cached here.
     */
    protected static byte saveCache[][] = new byte[4][];
    protected static boolean saveCacheValid[] = new boolean[4];
    public static int savedSelections[] = new int[10];
    /**
     * cursorIndex, visibleRows and firstRow page the options list: firstRow is the first row
     * drawn, visibleRows how many fit, and cursorIndex the selected row.
     */
    public static int cursorIndex;
    public static int visibleRows;
    public static int firstRow;
    public static int activeIndex;
    protected int backState;
    protected short[][] layoutTable;
    protected short[][] savedLayoutTable;
    protected int savedActiveIndex;
    /**
     * One value per option row. Index 3 runs 0 to 3 and picks the sound sets, index 4 is 0 or 1
     * for vibration, and index 6 indexes Display2.localeIds. saveOptions writes all seven as bytes
     * to record 4.
     */
    public static int menuChoices[] = new int[7]; // selections
    /**
     * Largest value per choice; handleMenuInput wraps past it to 0 and below 0 back to it. Index 6
     * is 1, so two entries of localeIds can be chosen.
     */
    public static int choiceMax[] = {
        // number of choices
        1, 1, 1, 3, 1, 1, 1
    };
    /**
     * Maps a row of the options list to its choice index; here each row maps to itself, so
     * cursorIndex and the choice index agree.
     */
    public static int choiceMenus[] = {
        // menu ids
        0, 1, 2, 3, 4, 5, 6
    };
    public static int menuRowCount = 7;
    /**
     * Per option row: entry 0 is the title, and for choice c entry 1 + 2c is the value label and
     * entry 2 + 2c the description shown in the bottom box. Row 3 has four choices and so nine
     * ids; the others have two. Row 6's value label is replaced by a locale name when drawn.
     */
    public static int menuItemIds[][] = {
        {
            280, 285, 289, 284, 288
        }, {
            281, 287, 291, 286, 290
        }, {
            328, 329, 330, 331, 332
        }, {
            305, 299, 303, 297, 301, 
            298, 302, 287, 304
        }, {
            282, 287, 293, 286, 292
        }, {
            283, 287, 295, 286, 294
        }, {
            277, 277, 296, 277, 296
        }
    };
    /**
     * panelHeight, panelY and slotWidth are set by layoutBottomPanel and read when the save panel
     * and its preview cards are drawn.
     */
    public static int panelHeight;
    public static int panelY;
    public static int slotWidth;
    /**
     * Up to ten wrapped message blocks drawn by drawTopBar; messageCount says how many are live.
     */
    public static byte messageLines[][] = new byte[10][];
    public static int messageCount;
    /**
     * Up to three save previews for drawUnitCard, with queuedIndexes alongside; queueCount counts
     * the filled entries.
     */
    public static SaveData queuedStates[] = new SaveData[3];
    public static int queuedIndexes[] = new int[3];
    public static int queueCount;
    public static byte banner[] = null;
    /**
     * Selects yesNoMenu when true and bottomMenu when false for drawing, input and layout of the
     * save panel.
     */
    public static boolean inTopPanel = false;
    /**
     * When set, drawTopBar shows only the banner strip and preview 0.
     */
    public static boolean bannerVisible = false;
    public static PagedMenu bottomMenu = null;
    /**
     * A block of pack "ss" that the next loadGameState reads instead of a save slot; -1 means
     * none, and loadGameState resets it after use.
     */
    public static int pendingResource = -1;
    /**
     * Sine of 0 to 90 degrees scaled by 1000: entry 30 is 500 and entry 90 is 1000. getSin and
     * getCos fold any angle onto this quarter wave.
     */
    private static short sineTable[] = {
        0, 17, 34, 52, 69, 87, 104, 121, 139, 156, 173, 190, 207, 225, 241, 258, 
        275, 292, 309, 325, 342, 358, 374, 390, 406, 422, 438, 454, 469, 484, 500, 515, 
        529, 544, 559, 573, 587, 601, 615, 629, 642, 656, 669, 682, 694, 707, 719, 731, 
        743, 754, 766, 777, 788, 798, 809, 819, 829, 838, 848, 857, 866, 874, 882, 891, 
        898, 906, 913, 920, 927, 933, 939, 945, 951, 956, 961, 965, 970, 974, 978, 981, 
        984, 987, 990, 992, 994, 996, 997, 998, 999, 999, 1000
    };
    public static boolean effectsOn, musicOn;
    /**
     * Set 0 codes for getSoundCode, indexed by sound index; stopSounds walks all 22.
     */
    public static int musicCodes[] = {
        32768, 32769, 32770, 32771, 32772, 32773, 32774, 32775, 32776, 32777, 
        32778, 32779, 32780, 32781, 32782, 32783, 32784, 32785, 32786, 32787, 
        32788, 32789
    };
    /**
     * Set 1 codes, 60 entries; -1 marks an index with no sound, which the prepare, play and stop
     * helpers skip.
     */
    public static int effectCodes[] = {
        8214, 8215, 8216, 8217, -1, -1, 8218, 8219, 8220, 8221, 
        8222, 8223, 8224, -1, 8226, 8227, 8228, 8229, -1, 8230, 
        8231, 8232, 8233, -1, 8234, 8235, 8236, 8237, 8238, 8239, 
        8240, 8241, 8242, 8243, 8244, 8245, 8246, 8247, 8248, 8249, 
        8250, 8251, -1, 8252, 8253, 8254, 8255, -1, -1, 8256, 
        8257, -1, -1, 8258, 8259, -1, 8260, 8261, 8262, 8263
    };
    /**
     * Paging state of the text scroller, set by startTextScroll and moved by the advance methods:
     * lines per page, wrapped line count, current line and page, page count, last reveal time,
     * chars revealed so far and the size last wrapped to.
     */
    private static int linesPerPage = 0;
    private static int totalLines = 0;
    private static int currentLine = 0;
    private static int currentPage = 0;
    private static int pageCount = 0;
    private static long lastTickMs = 0L;
    private static int revealedChars = 0;
    private static int wrapWidth = 0;
    private static int wrapHeight = 0;
    /**
     * The text startTextScroll wraps; it must be set before that call, which returns at once when
     * it is null.
     */
    public static byte scrollText[] = null;
    /**
     * Set when the scroller needs a draw and cleared by drawTextScroll; advanceTextScroll does
     * nothing while it is set.
     */
    public static boolean textDirty = false;
    /**
     * Output of Display2.wrapLines. The first three entries are not read here; line i then has its
     * last char index at 2i + 3 and its width at 2i + 4, so totalLines is (length - 3) / 2.
     */
    static short scrollLines[] = null;
    /**
     * Index of the first line on each page plus one extra entry holding totalLines, so
     * pageStarts[p + 1] bounds page p, the last page included.
     */
    static int pageStarts[] = null;

    /**
     * Draws the timed message in a panel at the top left, two thirds of the screen wide and two
     * lines plus 10 pixels high, using the default frame color.
     */
    public static void drawMessage(Graphics g) {
        if (messageTimer > 0) {
            drawBytesPanel(g, 0, 0, 2 * Display2.screenWidth / 3, 2 * Display2.lineHeight + 10, messageBytes, -1);
        }
        return;
    }

    /**
     * Counts the message timer down by one per call. On the call that reaches zero the text is
     * dropped and both a repaint and ShopScreen.mapChanged are requested; at zero or below nothing
     * happens.
     */
    public static void tickMessage() {
        if (messageTimer <= 0) {
            return;
        }
        if (--messageTimer == 0) {
            messageBytes = null;
            needRepaint = true;
            ShopScreen.mapChanged = true;
        }
    }

    /**
     * The timer is counted in tickMessage calls; a timer of 0 or less means the message is never
     * drawn.
     */
    public static void setMessage(byte bytes[], int timer) {
        messageBytes = bytes;
        messageTimer = timer;
    }

    /**
     * Cycles choice 3 through 0..3. The chosen row id decides which sound sets stay on (299 both,
     * 297 music, 298 effects); any set turned off is stopped first.
     */
    public static void cycleSoundOption() {
        // Worked through row 3's ids: choice 0 gives value 299 (music and effects), 1 gives 297
        // (music only), 2 gives 298 (effects only), and 3 gives 287, which turns both off.
        menuChoices[3] = (menuChoices[3] + 1) % 4;
        // The message is the row title, a line break and the new value label, shown for 10 ticks.
        setMessage(Display2.encodeText(getString(menuItemIds[3][0]) + ":\n" + getString(menuItemIds[3][1 + menuChoices[3] * 2])), 10);
        int id = menuItemIds[3][1 + menuChoices[3] * 2];
        boolean music = id == 299 || id == 297;
        boolean effects = id == 299 || id == 298;
        if (!music) {
            stopSounds(0);
        }
        if (!effects) {
            stopSounds(1);
        }
        if (!music) {
            Display2.stopAllSounds();
        }
        // The new flags reach Display2 only after the stops above. This path does not call
        // saveOptions.
        effectsOn = effects;
        musicOn = music;
        Display2.setAudio(musicOn, effectsOn, false);
    }

    /**
     * Flips choice 4 between 0 and 1, reports it the same way as cycleSoundOption, calls
     * vibrate(66) when it turns on, and writes all options to record 4.
     */
    public static void toggleVibration() {
        menuChoices[4] = 1 - menuChoices[4];
        setMessage(Display2.encodeText(getString(menuItemIds[4][0]) + ":\n" + getString(menuItemIds[4][1 + menuChoices[4] * 2])), 10);
        Display2.setVibration(menuChoices[4] == 1);
        if (menuChoices[4] == 1) {
            Display2.vibrate(66);
        }
        saveOptions();
    }

    /**
     * Snaps currentValue to targetValue in one step; there is no gradual approach.
     */
    public void syncValue() {
        if (currentValue != targetValue) {
            currentValue = targetValue;
        }
    }

    public static void drawTextId(Graphics g, int id, int x, int y, int anchor) {
        Display2.drawTextId(g, id, x, y, anchor);
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        Display2.drawBytes(g, Display2.encodeText(s), x, y, anchor);
    }

    public static void drawTextDefault(Graphics g, String s, int x, int y) {
        drawText(g, s, x, y, 20);
    }

    public static void drawTextIdDefault(Graphics g, int id, int x, int y) {
        drawTextId(g, id, x, y, 20);
    }

    // =========================================================================
    //  Place names
    // =========================================================================

    public static void assignPlaceName(SaveData state) {
        // mapId -1 means no place, and placeName is left unchanged.
        if (state.mapId == -1) {
            return;
        }

        // Builds placeName from text bank 13, which is opened here and closed on both later exits.
        // Map 0 picks an area by position and tile; other maps read mapPlaces.
        Display2.openTextBank(13);

        short mapId = state.mapId;
        int unitX = state.position[0];
        int unitY = state.position[1];
        short tile = state.currentTile;
        int areaId = 0;

        if (mapId == 0) {
            // Every row is tested and a later match overwrites an earlier one, so the last row
            // containing the position wins; with no match areaId stays 0.
            for (int i = 0; i < areaBounds.length; i++) {
                if (areaBounds[i][0] <= unitX && areaBounds[i][1] <= unitY
                        && areaBounds[i][2] >= unitX && areaBounds[i][3] >= unitY) {
                    areaId = i;
                }
                // This test sits inside the loop, so a tile of 61 to 65 sets the last row again
                // after each row test and ends up overriding any position match.
                if (tile >= 61 && tile <= 65) {
                    areaId = areaBounds.length - 1;
                }
                // A position from (170, 35) to (220, 90) on a tile of 29 to 33 becomes area 24
                // unless the current result is 23. For example, tile 30 at (180, 40) with areaId 5
                // so far gives text 1124.
                if (170 <= unitX && 35 <= unitY && 220 >= unitX && 90 >= unitY
                        && areaId != 23 && tile >= 29 && tile <= 33) {
                    areaId = 24;
                }
            }
            state.placeName = Display2.getText(1100 + areaId);
            Display2.closeTextBank(13);
            return;
        }

        // Argument 7 gets the place's text id and argument 8 the absolute value of entry 1, both
        // set before the text is fetched. For entry {4, -2}: argument 7 is 1104, argument 8 is
        // "2", and text 1130 is chosen; for {4, 0} the plain text 1104 is used.
        Display2.setFormatArg(7, 1100 + mapPlaces[mapId][0]);
        Display2.setArg(8, "" + (mapPlaces[mapId][1] > 0 ? mapPlaces[mapId][1] : -mapPlaces[mapId][1]));

        state.placeName = Display2.getText(mapPlaces[mapId][1] < 0 ? 1130 : (mapPlaces[mapId][1] > 0 ? 1131 : 1100 + mapPlaces[mapId][0]));
        Display2.closeTextBank(13);
    }

    // =========================================================================
    //  Play time
    // =========================================================================

    protected final void setRunning(boolean active) {
        // Starting and stopping both rebase the clock at the current time and drop any carried
        // fraction of a second.
        timerActive = active;
        lastTimeMs = System.currentTimeMillis();
        timeRemainder = 0L;
    }

    /**
     * Adds whole seconds of elapsed time to gameState.playTime. A gap of 0 ms, a negative gap from
     * a clock change, or one of 30 seconds or more is ignored and only rebases the clock. Example:
     * timeRemainder 400 and elapsed 1700 add 2 seconds and leave timeRemainder at 100.
     */
    protected final void updatePlayTime() {
        if (!timerActive) {
            return;
        }

        long now = System.currentTimeMillis();
        long elapsed;

        if (0L < (elapsed = now - lastTimeMs) && elapsed < 30000L) {
            int secs = (int) ((elapsed + timeRemainder) / 1000L);
            gameState.playTime += secs;

            // 359940 seconds is 99 hours 59 minutes, shown by formatTime as "99:59".
            if (gameState.playTime > 359940) {
                gameState.playTime = 359940;
            }

            timeRemainder += (elapsed - secs * 1000);
        }

        lastTimeMs = System.currentTimeMillis();
    }

    /**
     * Formats as hours:minutes with minutes padded to two digits and seconds dropped; 3725 gives
     * "1:02". Hours are not padded.
     */
    protected static String formatTime(int secs) {
        int h = secs / 3600;
        int m = (secs / 60 - h * 60);
        return h + ":" + (m / 10) + (m % 10);
    }

    // =========================================================================
    //  Inventory
    // =========================================================================

    protected final boolean addItem(int id, int count) {
        // Normal item
        if (isNormalItem(id)) {
            // Ids 0 to 88 stack in inventory rows of {id, count}. An existing stack is refused
            // when its count plus the copies equipped by the party exceeds 98; otherwise count is
            // added and the result held at 99. With 97 held, 1 equipped and 5 added, 98 passes the
            // test and the stack ends at 99.
            int slot;
            if ((slot = findItemSlot(id)) != -1) {
                if (gameState.inventory[slot][1] + countEquipped(id) > 98) {
                    return false;
                }
                gameState.inventory[slot][1] += count;
                if (gameState.inventory[slot][1] > 99) {
                    gameState.inventory[slot][1] = 99;
                }
                return true;
            }
            // A row whose id is 0 is free; the new stack takes count as given. With no free row
            // the item is refused.
            if ((slot = findItemSlot(0)) != -1) {
                gameState.inventory[slot][0] = (short) id;
                gameState.inventory[slot][1] = (short) count;
                return true;
            }
            return false;
        }

        // Key item
        if (isKeyItem(id)) {
            // Ids 89 to 105 are held once each in keyItems; adding one already held succeeds
            // without change, and a 0 entry is a free place.
            int slot;
            if ((slot = findKeySlot(id)) != -1) {
                return true;
            }
            if ((slot = findKeySlot(0)) != -1) {
                gameState.keyItems[slot] = (short) id;
                return true;
            }
            return false;
        }

        // Money
        if (count == -1) {
            // Any other id is money. Counts -1 and -2 stand for fixed amounts of 45000 and 65000;
            // the total is capped at 999999.
            gameState.money += 45000;
        } else if (count == -2) {
            gameState.money += 65000;
        } else {
            gameState.money += count;
        }

        if (999999 < gameState.money) {
            gameState.money = 999999;
        }
        return true;
    }

    /**
     * Lowers a stack by count and frees its row by setting the id to 0 once the count drops below
     * 1; the count field itself may reach zero or below. Key items are removed whole. Ids outside
     * both ranges take count from money with no lower bound, and that path returns false.
     */
    protected final boolean removeItem(int id, int count) {
        if (isNormalItem(id)) {
            int slot;
            if ((slot = findItemSlot(id)) != -1) {
                gameState.inventory[slot][1] -= count;
                if (gameState.inventory[slot][1] < 1) {
                    gameState.inventory[slot][0] = 0;
                }
                return true;
            }
            return false;
        }
        if (isKeyItem(id)) {
            int slot;
            if ((slot = findKeySlot(id)) != -1) {
                gameState.keyItems[slot] = 0;
                return true;
            }
            return false;
        }

        gameState.money -= count;
        return false;
    }

    /**
     * Linear scan returning the first inventory row with this id, or -1; id 0 finds the first free
     * row.
     */
    protected static int findItemSlot(int id) {
        for (int i = 0; i < GameScreen.gameState.inventory.length; i++) {
            if (GameScreen.gameState.inventory[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same scan over keyItems; id 0 finds a free place.
     */
    protected static int findKeySlot(int id) {
        for (int i = 0; i < GameScreen.gameState.keyItems.length; i++) {
            if (GameScreen.gameState.keyItems[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Key item ids are 89 to 105 inclusive.
     */
    protected static boolean isKeyItem(int id) {
        if (89 <= id && id <= 105) {
            return true;
        }
        return false;
    }

    /**
     * Normal item ids are 0 to 88; anything outside both ranges is treated as money by addItem and
     * removeItem.
     */
    protected static boolean isNormalItem(int id) {
        if (0 <= id && id <= 88) {
            return true;
        }
        return false;
    }

    // =========================================================================
    //  Resource / save / key helpers
    // =========================================================================

    public static void loadMapSprite(int resourceType) {
        // Loads through slot 23 and then writes display settings onto the returned sheet; since
        // that sheet is the cached object, the settings stay on spriteCache[23] for later requests
        // that hit the cache.
        mapSprite = loadSpecialSprite(resourceType);
        mapSprite.spacingMode = 0;
        mapSprite.effectsEnabled = true;
        mapSprite.mirrorAxis = -1;
        mapSprite.palette = -1;
    }

    /**
     * Opens pack "mg", loads blocks 2t and 2t + 1 as the layout and image for slot 23, then closes
     * the pack; type 3 uses blocks 6 and 7.
     */
    protected static SpriteSheet2 loadSpecialSprite(int resourceType) {
        ResourceReader.open("mg", 80, mgPackOffsets);
        SpriteSheet2 sprite = loadSprite(23, 0 + 2 * resourceType, 1 + 2 * resourceType);
        ResourceReader.close();
        System.gc();
        return sprite;
    }

    public static void drawSoftKeyHints(Graphics g) {
        // Both ids -1 hide the bar. Otherwise a 21-pixel bar is drawn across the bottom, the same
        // height the other layouts here leave free; while localeReloadTimer is above zero it stays
        // empty.
        if (leftHintId == -1 && rightHintId == -1) return;

        drawFramePanel(g, 0, Display2.screenHeight - 21, Display2.screenWidth, 21);
        if (localeReloadTimer > 0) return;

        int y = Display2.screenHeight - 10;
        // The left hint sits at x 5 with text 344 drawn just after its width; the right hint is
        // placed so text 345 ends 5 pixels from the right edge, with the hint to its left. A
        // negative id leaves that side blank.
        if (leftHintId >= 0) {
            drawTextId(g, 344, 5 + Display2.textWidth(leftHintId), y, 6);
            drawTextId(g, leftHintId, 5, y, 6);
        }
        int right = Display2.screenWidth - 5;
        if (rightHintId >= 0) {
            drawTextId(g, rightHintId, right - Display2.textWidth(345), y, 10);
            drawTextId(g, 345, right, y, 10);
        }
    }

    public static void setHints(int leftId, int rightId) {
        leftHintId = leftId;
        rightHintId = rightId;
    }

    static void drawIdPanel(Graphics g, int x, int y, int w, int h, int textId, int panelType) {
        drawBytesPanel(g, x, y, w, h, Display2.getText(textId), panelType);
    }

    /**
     * With h -1 the height fits the text: lines are counted at width w - 10, at least one, and h
     * becomes 10 plus that many line heights, so three lines at lineHeight 12 give 46. panelType
     * -1 uses the default frame; any other value is passed on as the fill color. Text sits inside
     * a 5-pixel margin.
     */
    static void drawBytesPanel(Graphics g, int x, int y, int w, int h, byte text[], int panelType) {
        if (h == -1) {
            int lineCount = Display2.countLines(text, w - 10);
            if (lineCount == 0) {
                lineCount = 1;
            }
            h = 10 + Display2.lineHeight * lineCount;
        }

        if (panelType == -1) {
            drawFramePanel(g, x, y, w, h);
        } else {
            drawFramePanelColored(g, x, y, w, h, panelType);
        }

        Display2.drawTextBox(g, text, x + 5, y + 5, w - 10, h - 10, 0, 3);
    }

    /**
     * Draws a framed label centered in the box; h -1 gives one line plus 10. The arrowSprite
     * frame, when not -1, goes 2 pixels left of where the centered label starts and is centered
     * vertically, so arrowSprite must already be loaded.
     */
    static void drawIconLabel(Graphics g, int x, int y, int w, int h, int textId, int iconFrame) {
        if (h == -1) {
            h = 10 + Display2.lineHeight;
        }

        drawFramePanel(g, x, y, w, h);
        int labelWidth = Display2.textWidth(textId);
        Display2.drawTextId(g, textId, x + w / 2, y + h / 2, 3);

        if (iconFrame != -1) {
            arrowSprite.drawCellAt(g, iconFrame, x + (w - labelWidth) / 2 - arrowSprite.getFrameWidth(iconFrame) - 2, y + (h - arrowSprite.getFrameHeight(iconFrame) >> 1));
        }
    }

    /**
     * Clears the screen and draws text 51 followed by one to three dots: tick & 3 of 0 gives one
     * dot, 1 gives two, and 2 or 3 give three. The loading sprite, when set, alternates frames
     * with loadStep and moves 4 pixels right per step.
     */
    static void drawLoadingScreen(Graphics g) {
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.setColor(16777215);
        String text = ".";
        if ((Display2.tick & 3) >= 1) {
            text = text + ".";
        }
        if ((Display2.tick & 3) >= 2) {
            text = text + ".";
        }
        drawText(g, getString(51) + text, 10, Display2.screenHeight - 28, 16);
        if (loadingSprite != null) {
            loadingSprite.drawFrame(g, 3, loadStep & 1, 10 + loadStep * 4, Display2.screenHeight - 56);
        }
    }

    /**
     * Creates helpMenu once and refills it with the ten topic titles on each call, laid out
     * between the 24-pixel header and the 21-pixel hint bar.
     */
    static void initHelp() {
        if (helpMenu == null) {
            helpMenu = new PagedMenu();
        }

        byte menuBytes[][] = new byte[helpTopicIds.length][];
        for (int i = 0; i < helpTopicIds.length; ++i) {
            menuBytes[i] = Display2.getText(helpTopicIds[i]);
        }

        helpMenu.setContent(0, 24, Display2.screenWidth, Display2.screenHeight - 21 - 24, true, menuBytes, null);
        helpMenu.rowHeight = 14;
        helpMenu.visibleRows = 0;
        helpMenu.compact = true;
        helpMenu.relayout();
        helpMenu.centerContent(true, true);
    }

    /**
     * Applies the same bounds as initHelp to the existing menu without refetching the titles; does
     * nothing before initHelp has run.
     */
    static void layoutHelp() {
        if (helpMenu != null) {
            helpMenu.setBoundsWithLayout(0, 24, Display2.screenWidth, Display2.screenHeight - 21 - 24);
            helpMenu.centerContent(true, true);
        }
    }

    /**
     * Draws the topic list: black background, a header split into a 60-pixel box on the right
     * holding text 276 and the rest on the left, and the help menu below.
     */
    static void drawHelpTopics(Graphics g) {
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        drawFramePanel(g, Display2.screenWidth - 60, 0, 60, 24);
        drawFramePanel(g, 0, 0, Display2.screenWidth - 60, 24);
        Display2.drawTextId(g, 276, Display2.screenWidth - 60 + 30, 12, 3);
        helpMenu.paint(g);
    }

    /**
     * Precomputes each entry's top and bottom y within the list. Entries are capped at 18 to fit
     * helpLayout.
     */
    static void setHelpTopic(int topic) {
        // Two entries of 2 and 3 lines at lineHeight 12 give bounds {0, 24} and {24, 60} and
        // helpHeight 60. Lines are counted at screenWidth - 50, the width drawHelpPage wraps to.
        helpTopic = topic;
        helpScroll = 0;
        helpHeight = 0;
        helpEntryCount = helpTextIds[helpTopic].length;
        if (helpEntryCount > 18) {
            helpEntryCount = 18;
        }
        for (int i = 0; i < helpEntryCount; i++) {
            helpLayout[i][0] = helpTextIds[helpTopic][i];
            helpLayout[i][1] = helpHeight;
            helpHeight += Display2.countLines(helpLayout[i][0], Display2.screenWidth - 50) * Display2.lineHeight;
            helpLayout[i][2] = helpHeight;
        }
    }

    /**
     * The text viewport starts at x 25, y 43, is screenWidth - 50 wide and screenHeight - 83 high
     * once the header, hint bar and two 19-pixel margins are removed, so a 320-pixel screen gives
     * 237. helpScroll is added to every entry's y, and text shorter than the viewport is centered
     * in it.
     */
    static void drawHelpPage(Graphics g) {
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        drawFramePanel(g, 0, 24, Display2.screenWidth, Display2.screenHeight - 21 - 24);
        drawFramePanel(g, Display2.screenWidth - 60, 0, 60, 24);
        drawFramePanel(g, 0, 0, Display2.screenWidth - 60, 24);
        Display2.drawTextId(g, 276, Display2.screenWidth - 60 + 30, 12, 3);
        Display2.drawTextId(g, helpTopicIds[helpTopic], 0 + (Display2.screenWidth - 60) / 2, 12, 3);
        g.setClip(25, 43, Display2.screenWidth - 50, Display2.screenHeight - 21 - 24 - 19 - 19);
        int listY = helpScroll + 43;
        if (helpHeight < Display2.screenHeight - 21 - 24 - 19 - 19) {
            listY += (Display2.screenHeight - 21 - 24 - 19 - 19 - helpHeight) / 2;
        }
        // Only entries overlapping the viewport are drawn, each in a box running from its top to
        // the viewport bottom and clipped to the viewport.
        for (int i = 0; i < helpEntryCount; i++) {
            int top = helpLayout[i][1] + listY;
            int bottom = helpLayout[i][2] + listY;
            if (bottom > 43 && top < 43 + (Display2.screenHeight - 21 - 24 - 19 - 19)) {
                Display2.drawTextBox(g, helpLayout[i][0], 25, top, Display2.screenWidth - 50, 43 + (Display2.screenHeight - 21 - 24 - 19 - 19) - top, 0, 20);
            }
        }
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        // After the clip returns to full screen, frame 16 is drawn at the top edge while
        // helpScroll is negative, and frame 15 at the bottom while the list reaches past the
        // viewport.
        if (arrowSprite != null) {
            if (helpScroll < 0) {
                arrowSprite.drawCellInternal(g, 16, 25 + (Display2.screenWidth - 50 - 8) / 2, 43 - 6, 0, false);
            }
            if (helpScroll + helpHeight > Display2.screenHeight - 21 - 24 - 19 - 19) {
                arrowSprite.drawCellInternal(g, 15, 25 + (Display2.screenWidth - 50 - 8) / 2, 43 + (Display2.screenHeight - 21 - 24 - 19 - 19), 0, false);
            }
        }
    }

    /**
     * Reads the options list keys. The first two tests move the cursor to the previous or next row
     * with wrap-around and re-page; the next two step the row's choice down or up, wrapping
     * between 0 and choiceMax. Each handled key plays sound 1 of set 1, skipped while effects are
     * off.
     */
    public static void handleMenuInput() {
        if (Display2.isKeyPressed(0x20004L, 0x20040L)) {
            playSound(1, 0);
            cursorIndex = (cursorIndex > 0 ? cursorIndex : menuRowCount) - 1;
            clampPaging();
        } else if (Display2.isKeyPressed(0x40100L, 0x40010L)) {
            playSound(1, 0);
            cursorIndex = (cursorIndex < menuRowCount - 1) ? cursorIndex + 1 : 0;
            clampPaging();
        } else if (Display2.isKeyPressed(0x8010L, 0x8004L)) {
            int menuId = choiceMenus[cursorIndex];
            menuChoices[menuId]--;
            if (menuChoices[menuId] < 0) menuChoices[menuId] = choiceMax[menuId];
            // A sound choice change applies the music and effects flags at once but, unlike
            // cycleSoundOption, stops nothing and shows no message; neither direction here calls
            // saveOptions.
            if (menuId == 3) {
                final int id = menuItemIds[3][1 + menuChoices[3] * 2];
                musicOn = id == 299 || id == 297;
                effectsOn = id == 299 || id == 298;
                Display2.setAudio(musicOn, effectsOn, false);
            }
            if (choiceMenus[cursorIndex] == 4) {
                final int choice = menuChoices[4];
                Display2.setVibration(choice == 1);
                if (choice == 1) Display2.vibrate(66);
            }
            // Choice 6 (locale) sets localeReloadTimer, which hides the choice menu for a short time.
            if (choiceMenus[cursorIndex] == 6) localeReloadTimer = 2;
            playSound(1, 0);
        } else if (Display2.isKeyPressed(0x10040L, 0x10100L)) {
            int menuId = choiceMenus[cursorIndex];
            menuChoices[menuId]++;
            if (menuChoices[menuId] > choiceMax[menuId]) menuChoices[menuId] = 0;
            if (menuId == 3) {
                final int id = menuItemIds[3][1 + menuChoices[3] * 2];
                musicOn = id == 299 || id == 297;
                effectsOn = id == 299 || id == 298;
                Display2.setAudio(musicOn, effectsOn, false);
            }
            if (choiceMenus[cursorIndex] == 4) {
                final int choice = menuChoices[4];
                Display2.setVibration(choice == 1);
                if (choice == 1) Display2.vibrate(66);
            }
            if (choiceMenus[cursorIndex] == 6) localeReloadTimer = 2;
            playSound(1, 0);
        }
    }

    /**
     * Fits as many 35-pixel rows as the list panel holds after the bar, description box, header
     * and margins, capped at menuRowCount. A 320-pixel screen gives (320 - 113) / 35 = 5 rows.
     */
    public static void resetPaging() {
        firstRow = 0;
        visibleRows = (Display2.screenHeight - 21 - 40 - 30 - 10 - 6 - 6) / 35;
        visibleRows = (visibleRows <= menuRowCount) ? visibleRows : menuRowCount;
        clampPaging();
    }

    /**
     * Keeps the visible window inside the list and the cursor inside the window; when every row
     * fits, firstRow is left alone. With 5 of 7 rows visible, moving the cursor to row 6 sets
     * firstRow to 2, and wrapping to row 0 sets it back to 0.
     */
    public static void clampPaging() {
        if (visibleRows < menuRowCount) {
            if (firstRow + visibleRows > menuRowCount) firstRow = menuRowCount - visibleRows;
            if (cursorIndex < firstRow) firstRow = cursorIndex;
            else if (cursorIndex > firstRow + (visibleRows - 1)) firstRow = cursorIndex - (visibleRows - 1);
        }
        return;
    }

    /**
     * Draws a header of two boxes (text 137 on the left two thirds, text 111 on the right), the
     * row list, and a 40-pixel description box above the hint bar. Rows are 35 pixels apart, the
     * block is centered vertically in the list panel, and each row shows its title with the value
     * 14 pixels below.
     */
    public static void drawChoiceMenu(Graphics g) {
        if (localeReloadTimer > 0) return;

        g.setColor(0);
        g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        drawFramePanel(g, 0, 0, Display2.screenWidth * 2 / 3, 30);
        drawFramePanel(g, Display2.screenWidth * 2 / 3, 0, Display2.screenWidth - Display2.screenWidth * 2 / 3, 30);
        drawFramePanel(g, 0, 30, Display2.screenWidth, Display2.screenHeight - 21 - 40 - 30);
        drawFramePanel(g, 0, Display2.screenHeight - 21 - 40, Display2.screenWidth, 40);
        drawTextId(g, 137, 0 + Display2.screenWidth * 2 / 3 / 2, 15, 3);
        drawTextId(g, 111, Display2.screenWidth * 2 / 3 + (Display2.screenWidth - Display2.screenWidth * 2 / 3) / 2, 15, 3);

        final int titleY = 41 + (Display2.screenHeight - 21 - 40 - 30 - 10 - visibleRows * 35 - 6 - 6) / 2;
        final int valueY = titleY + 14;
        int index = firstRow;
        for (int row = 0; row < visibleRows; row++, index++) {
            int menuId = choiceMenus[index];
            drawTextId(g, menuItemIds[menuId][0], 0 + Display2.screenWidth / 2, titleY + row * 35, 17);
            // Row 4 at choice 1 shows value text 286 and, when selected, description text 292; row
            // 6 shows the Display2.localeNames entry for the chosen locale instead of a label.
            String text = menuId == 6 ? Display2.toText(Display2.localeNames[Display2.localeIds[menuChoices[6]]]) : getString(menuItemIds[menuId][1 + (menuChoices[menuId] << 1)]);
            // The selected value is wrapped in < >, and the highlight sprite sits 16 pixels left
            // of that widened text.
            if (index == cursorIndex) {
                text = "<" + text + ">";
                byte textBytes[] = Display2.encodeText(text);
                highlightSprite.drawCellAt(g, 0, 0 + Display2.screenWidth / 2 - (Display2.textWidth(textBytes) >> 1) - 16, valueY + row * 35);
                Display2.drawTextBox(g, menuItemIds[menuId][2 + (menuChoices[menuId] << 1)], 5, Display2.screenHeight - 21 - 40 + 5, Display2.screenWidth - 10, 30, 0, 6);
            }
            drawText(g, text, 0 + Display2.screenWidth / 2, valueY + row * 35, 17);
        }

        // Arrow frames 16 and 15 mark the top and bottom of the list only when some rows are
        // scrolled out of view.
        if (visibleRows < menuRowCount && arrowSprite != null) {
            arrowSprite.drawCellInternal(g, 16, (Display2.screenWidth - 8) / 2, 35, 0, false);
            int bottomArrowY = (30 + (Display2.screenHeight - 21 - 40 - 30) - 5 - 6);
            arrowSprite.drawCellInternal(g, 15, (Display2.screenWidth - 8) / 2, bottomArrowY, 0, false);
        }
    }

    /**
     * Built once with texts 38 and 39 in one column of two rows; later calls leave an existing
     * menu untouched, so releaseState clears it first to have the texts fetched again.
     */
    public static void initYesNoMenu() {
        if (yesNoMenu == null) {
            yesNoMenu = new PagedMenu();
            yesNoMenu.setContent(0, 0, 0, 0, true, null, null);
            yesNoMenu.itemTexts = new byte[2][];
            yesNoMenu.itemTexts[0] = Display2.getText(38);
            yesNoMenu.itemTexts[1] = Display2.getText(39);
            yesNoMenu.visibleRows = 2;
            yesNoMenu.columns = 1;
            yesNoMenu.compact = true;
        }
    }

    public static int getRowSpan() {
        return Display2.lineHeight + Display2.lineSpacing();
    }

    /**
     * Applies the chosen locale, then drops the menus built from text so they are rebuilt when
     * next needed, rebuilding yesNoMenu straight away. Place names are regenerated for the live
     * game and for each loaded save, so they are fetched again after setLocale.
     */
    public void releaseState() {
        Display2.setLocale(Display2.localeIds[menuChoices[6]]);
        MainScreen.mainMenu = null;
        helpMenu = null;
        yesNoMenu = null;
        initYesNoMenu();
        bottomMenu = null;
        assignPlaceName(gameState);
        if (savedGames != null) {
            // The title keeps four saves here, the inn's save screens three.
            for (int i = 0; i < savedGames.length; ++i) {
                if (savedGames[i] != null) {
                    assignPlaceName(savedGames[i]);
                }
            }
        }
    }

    /**
     * Evasion is the base minus the sum of column 2 for the four equipped pieces. equipSlot 1..4
     * swaps in equipId for armor, helmet, shield or accessory to preview a change; 0 uses the
     * current gear.
     */
    protected static final int calcEvasion(int unitIndex) {
        return calcEvasionWith(unitIndex, 0, (byte) 0);
    }

    /**
     * An id of 0 still reads row 0 of armorRecords, so that row takes part in the sum. Base 50
     * with an armor piece whose column 2 is 3 and the other three rows at 0 gives 47.
     */
    protected static int calcEvasionWith(int unitIndex, int equipSlot, byte equipId) {
        short evasion = gameState.members[unitIndex].evasion;
        byte armor = equipSlot == 1 ? equipId : gameState.members[unitIndex].armor;
        byte helmet = equipSlot == 2 ? equipId : gameState.members[unitIndex].helmet;
        byte shield = (equipSlot == 3 ? equipId : gameState.members[unitIndex].shield);
        byte accessory = (equipSlot == 4 ? equipId : gameState.members[unitIndex].accessory);
        return (evasion - (armorRecords[shield - 0][2] + armorRecords[armor - 0][2] + armorRecords[helmet - 0][2] + armorRecords[accessory - 0][2]));
    }

    protected static final int calcDefense(int unitIndex) {
        return calcDefenseWith(unitIndex, 0, (byte) 0);
    }

    /**
     * For jobId 2 or 8 with all four ids 0, after any preview swap, defense is the member's level;
     * otherwise it is the sum of column 1 over the four pieces. A level-20 member of those kinds
     * has defense 20 until any piece is equipped.
     */
    protected static int calcDefenseWith(int unitIndex, int equipSlot, byte equipId) {
        byte armor = (equipSlot == 1 ? equipId : gameState.members[unitIndex].armor);
        byte helmet = equipSlot == 2 ? equipId : gameState.members[unitIndex].helmet;
        byte shield = equipSlot == 3 ? equipId : gameState.members[unitIndex].shield;
        byte accessory = (equipSlot == 4 ? equipId : gameState.members[unitIndex].accessory);
        int v;
        if ((gameState.members[unitIndex].jobId == 2 || gameState.members[unitIndex].jobId == 8) && shield == 0 && armor == 0 && helmet == 0 && accessory == 0) {
            v = gameState.members[unitIndex].level;
        } else {
            v = (armorRecords[shield - 0][1] + armorRecords[armor - 0][1] + armorRecords[helmet - 0][1] + armorRecords[accessory - 0][1]);
        }
        return v;
    }

    /**
     * Hit rate is the member's base plus column 4 of the weapon row; calcHitRate accepts any
     * weapon id so a change can be previewed.
     */
    protected static final int getHitRate(int unitIndex) {
        return calcHitRate(unitIndex, gameState.members[unitIndex].weapon);
    }

    protected static int calcHitRate(int unitIndex, byte weaponId) {
        return gameState.members[unitIndex].hitRate + weaponRecords[weaponId - 0][4];
    }

    protected static final int getAttack(int unitIndex) {
        return calcAttack(unitIndex, gameState.members[unitIndex].weapon);
    }

    /**
     * Vitality 7 gives half 3 and, with a weapon whose column 3 is 10, attack 13; vitality 1 gives
     * half 0, raised to 1. A kind 2 or 8 member at level 15 with weapon 0 gets 30.
     */
    protected static int calcAttack(int unitIndex, byte weaponId) {
        int v;
        // Kinds 2 and 8 with weapon 0 get double power. Otherwise half vitality is used, raised to
        // at least 1.
        if ((gameState.members[unitIndex].jobId == 2 || gameState.members[unitIndex].jobId == 8) && weaponId == 0) {
            v = (gameState.members[unitIndex].level * 2);
        } else {
            int half = gameState.members[unitIndex].vitality / 2;
            if (half <= 0) {
                half = 1;
            }
            v = half + weaponRecords[weaponId - 0][3];
        }
        return v;
    }

    /**
     * Bitwise OR of column 4 of the four equipped armor rows, so a bit set by any one piece is set
     * in the result.
     */
    protected static int getElementMask(int unitIndex) {
        return (armorRecords[gameState.members[unitIndex].shield - 0][4] | armorRecords[gameState.members[unitIndex].armor - 0][4] | armorRecords[gameState.members[unitIndex].helmet - 0][4] | armorRecords[gameState.members[unitIndex].accessory - 0][4]);
    }

    /**
     * Records are 10 bytes each; bytes are taken signed. maxHp and maxCharges start equal to
     * the hp and charges read.
     */
    static BitmapHeader readUnitRecord(int index) {
        // Bytes 0 to 9 are hp, vitality, strength, agility, intellect, luck, hitRate, evasion,
        // magicDefense and charges[0]. Only the first charge slot is filled; the others stay as
        // the new BitmapHeader leaves them.
        int recordOffset = 0;
        BitmapHeader unit = new BitmapHeader();
        recordOffset = 10 * index;
        unit.hp = classRecords[recordOffset++];
        unit.vitality = classRecords[recordOffset++];
        unit.strength = classRecords[recordOffset++];
        unit.agility = classRecords[recordOffset++];
        unit.intellect = classRecords[recordOffset++];
        unit.luck = classRecords[recordOffset++];
        unit.hitRate = classRecords[recordOffset++];
        unit.evasion = classRecords[recordOffset++];
        unit.magicDefense = classRecords[recordOffset++];
        unit.charges[0] = classRecords[recordOffset];
        unit.maxHp = unit.hp;
        unit.maxCharges[0] = unit.charges[0];
        return unit;
    }

    /**
     * The same scan as findItemSlot: first row with this id, or -1.
     */
    public static int findItemIndex(int id) {
        for (int i = 0; i < gameState.inventory.length; i++) {
            if (gameState.inventory[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps an item id to one equipment field and counts the four members whose field, shifted into
     * item ids, equals it: weapons by id + 7 for 8 to 47, and armor, helmet, shield and accessory
     * by id + 48 for 65 to 73, 74 to 80, 49 to 64 and 81 to 88. Target 70 counts members with
     * armor 22; ids outside these ranges count 0.
     */
    public static int countEquipped(int targetId) {
        int matchType = -1;
        int count = 0;

        if (8 <= targetId && targetId <= 47) {
            matchType = 0;
        } else if (65 <= targetId && targetId <= 73) {
            matchType = 1;
        } else if (74 <= targetId && targetId <= 80) {
            matchType = 2;
        } else if (49 <= targetId && targetId <= 64) {
            matchType = 3;
        } else if (81 <= targetId && targetId <= 88) {
            matchType = 4;
        }

        for (int i = 0; i < 4; i++) {
            switch (matchType) {
                case 0:
                    if (gameState.members[i].weapon + 7 == targetId) {
                        count++;
                    }
                    break;
                case 1:
                    if (gameState.members[i].armor + 48 == targetId) {
                        count++;
                    }
                    break;
                case 2:
                    if (gameState.members[i].helmet + 48 == targetId) {
                        count++;
                    }
                    break;
                case 3:
                    if (gameState.members[i].shield + 48 == targetId) {
                        count++;
                    }
                    break;
                case 4:
                    if (gameState.members[i].accessory + 48 == targetId) {
                        count++;
                    }
            }
        }

        return count;
    }

    // =========================================================================
    //  Drawing helpers
    // =========================================================================

    public static void drawBar(Graphics g, int x, int y, int w, int h, int color) {
        // Fills the inside of a frame, inset 4 pixels on each side, so a 100 by 40 box gets a 92
        // by 32 fill at (x + 4, y + 4).
        g.setColor(color);
        g.fillRect(x + 5 - 1, y + 5 - 1, w - 8, h - 8);
    }

    public static void fillPanelDefaultColor(Graphics g, int x, int y, int w, int h) {
        drawBar(g, x, y, w, h, 0x0A0AB4);
    }

    public static void drawFramePanel(Graphics g, int x, int y, int w, int h) {
        drawFramePanelColored(g, x, y, w, h, 0x0A0AB4);
    }

    public static void drawTintedPanel(Graphics g, int x, int y, int w, int h, int r, int gc, int b) {
        drawFramePanelColored(g, x, y, w, h, packColor(r, gc, b));
    }

    /**
     * Fills the inset area first and then draws the border so its lines lie on top. rw and rh are
     * the inclusive right and bottom offsets; corners are cut by short diagonals and the edges
     * built from nested one-pixel lines in five colors, ending with a rectangle inset by 2.
     */
    public static void drawFramePanelColored(Graphics g, int x, int y, int w, int h, int color) {
        drawBar(g, x, y, w, h, color);

        int rw = w - 1;
        int rh = h - 1;

        g.setColor(0x000000);
        g.drawLine(x, y + 2, x + 2, y);
        g.drawLine(x, y + 3, x + 3, y);
        g.drawLine(x + rw, y + 2, x + rw - 2, y);
        g.drawLine(x + rw, y + 3, x + rw - 3, y);
        g.drawLine(x + rw, y + rh - 2, x + rw - 2, y + rh);
        g.drawLine(x + rw, y + rh - 3, x + rw - 3, y + rh);
        g.drawLine(x, y + rh - 2, x + 2, y + rh);
        g.drawLine(x, y + rh - 3, x + 3, y + rh);

        g.drawLine(x + 4, y + 3, x + rw - 4, y + 3);
        g.drawLine(x + 4, y + rh - 3, x + rw - 4, y + rh - 3);
        g.drawLine(x + 3, y + 4, x + 3, y + rh - 4);
        g.drawLine(x + rw - 3, y + 4, x + rw - 3, y + rh - 4);

        g.setColor(0x808080);
        g.drawLine(x + 1, y + 2, x + 2, y + 1);
        g.fillRect(x + 3, y + 3, 1, 1);
        g.drawLine(x + rw - 1, y + 2, x + rw - 2, y + 1);
        g.fillRect(x + rw - 3, y + 3, 1, 1);
        g.drawLine(x + rw - 1, y + rh - 2, x + rw - 2, y + rh - 1);
        g.fillRect(x + rw - 3, y + rh - 3, 1, 1);
        g.drawLine(x + 1, y + rh - 2, x + 2, y + rh - 1);
        g.fillRect(x + 3, y + rh - 3, 1, 1);

        g.setColor(0x282828);
        g.drawLine(x + 4, y, x + rw - 4, y);
        g.drawLine(x + 4, y + rh, x + rw - 4, y + rh);
        g.drawLine(x, y + 4, x, y + rh - 4);
        g.drawLine(x + rw, y + 4, x + rw, y + rh - 4);

        g.setColor(0xC4C4C4);
        g.drawLine(x + 3, y + 1, x + rw - 3, y + 1);
        g.drawLine(x + 3, y + rh - 1, x + rw - 3, y + rh - 1);
        g.drawLine(x + 1, y + 3, x + 1, y + rh - 3);
        g.drawLine(x + rw - 1, y + 3, x + rw - 1, y + rh - 3);

        g.setColor(0xFFFFFF);
        g.drawRect(x + 2, y + 2, rw - 4, rh - 4);
    }

    /**
     * Packs components of 0 to 255 into 0xRRGGBB; (1, 2, 3) gives 0x010203. Values above 255 spill
     * into the next component.
     */
    public static final int packColor(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    // =========================================================================
    //  Save / load
    // =========================================================================

    public static SaveData loadGameState(int saveSlot) {
        // Picks one source: block pendingResource of pack "ss" when set, otherwise the cached
        // bytes for the slot, otherwise the record store. pendingResource is cleared on both
        // returns, so it applies to one call only.
        ByteArrayInputStream stream = null;

        if (pendingResource != -1) {
            ResourceReader.open("ss", 49, ssPackOffsets);
            byte chunk[] = ResourceReader.readChunk(pendingResource);
            stream = new ByteArrayInputStream(chunk);
            ResourceReader.close();
        } else if (saveCacheValid[saveSlot]) {
            // A valid cache entry that is null means the slot was found empty, and it falls
            // through to the blank SaveData below.
            if (saveCache[saveSlot] != null) {
                stream = new ByteArrayInputStream(saveCache[saveSlot]);
            }
        } else {
            // Copies the record into saveCache, so later loads of this slot skip the record
            // store. The flag is set even when the record is empty, which caches "no save".
            if ((stream = Display2.openRecord(saveSlot)) != null && stream.available() > 0) {
                int count = stream.available();
                saveCache[saveSlot] = new byte[count];
                for (int i = 0; i < count; i++) {
                    saveCache[saveSlot][i] = (byte) (stream.read() & 0xFF);
                }
                stream = new ByteArrayInputStream(saveCache[saveSlot]);
            }
            saveCacheValid[saveSlot] = true;
        }

        SaveData save = new SaveData();

        // A missing or empty source returns a new SaveData with only its placeName assigned.
        if (stream == null || stream.available() <= 0) {
            System.gc();
            assignPlaceName(save);
            pendingResource = -1;
            return save;
        }

        int textId;
        String text;
        int i;

        // Per member, in this order: an int text id, jobId, status, level, experience, hp and
        // maxHp, a name, eight groups of five charge and skill bytes, five stat bytes, three short
        // stats and five equipment ids. saveGameState writes the same sequence, so a field added
        // to one must go in at the same point in the other.
        BitmapHeader[] units = save.members;
        for (i = 0; i < units.length; i++) {
            textId = readInt(stream);
            units[i].jobId = readShort(stream);
            units[i].status = (byte) (stream.read() & 0xFF);
            units[i].level = (byte) (stream.read() & 0xFF);
            units[i].experience = readInt(stream);
            units[i].hp = readShort(stream);
            units[i].maxHp = readShort(stream);

            // A text id other than -1 names the member by text id + 155; -1 means a length byte
            // and that many one-byte chars follow. saveGameState writes -1 for every member, so
            // names it stores are inline.
            if (textId != -1) {
                units[i].name = Display2.getText(textId + 155);
            } else {
                text = "";
                int n = stream.read();
                for (int j = 0; j < n; j++) {
                    // Each char is one byte, so only chars 0 to 255 round-trip; saveGameState
                    // keeps the low byte of each char.
                    text = text + (char) (stream.read() & 0xFF);
                }
                units[i].name = Display2.encodeText(text);
            }

            int j;
            for (j = 0; j < 8; j++) {
                // Byte fields are read through & 0xFF and then cast to byte, so values 128 to 255
                // come back negative: 200 becomes -56.
                units[i].charges[j] = (byte) (stream.read() & 0xFF);
                units[i].maxCharges[j] = (byte) (stream.read() & 0xFF);
                units[i].skills[j][0] = (byte) (stream.read() & 0xFF);
                units[i].skills[j][1] = (byte) (stream.read() & 0xFF);
                units[i].skills[j][2] = (byte) (stream.read() & 0xFF);
            }

            units[i].vitality = (byte) (stream.read() & 0xFF);
            units[i].strength = (byte) (stream.read() & 0xFF);
            units[i].agility = (byte) (stream.read() & 0xFF);
            units[i].intellect = (byte) (stream.read() & 0xFF);
            units[i].luck = (byte) (stream.read() & 0xFF);
            units[i].hitRate = readShort(stream);
            units[i].evasion = readShort(stream);
            units[i].magicDefense = readShort(stream);
            units[i].weapon = (byte) (stream.read() & 0xFF);
            units[i].armor = (byte) (stream.read() & 0xFF);
            units[i].helmet = (byte) (stream.read() & 0xFF);
            units[i].shield = (byte) (stream.read() & 0xFF);
            units[i].accessory = (byte) (stream.read() & 0xFF);
        }

        short items[][] = save.inventory;
        for (i = 0; i < items.length; i++) {
            // Inventory ids and counts are one byte each, read unsigned as 0 to 255; saveGameState
            // writes only their low bytes.
            items[i][0] = (short) (stream.read() & 0xFF);
            items[i][1] = (short) (stream.read() & 0xFF);
        }

        short keyItems[] = save.keyItems;
        for (i = 0; i < keyItems.length; i++) {
            keyItems[i] = (short) (stream.read() & 0xFF);
        }

        int j;
        // Read through a byte cast, so currentTile and mapId come back signed: 0xFF becomes -1,
        // which assignPlaceName treats as "no place".
        save.currentTile = (byte) stream.read();
        save.money = readInt(stream);
        save.playTime = readInt(stream);
        save.steps = readInt(stream);
        save.mapId = (byte) stream.read();
        save.position[0] = stream.read() & 0xFF;
        save.position[1] = stream.read() & 0xFF;
        save.position[2] = stream.read() & 0xFF;
        save.previousPosition[0] = stream.read() & 0xFF;
        save.previousPosition[1] = stream.read() & 0xFF;
        // Only two bytes are stored for the previous position; its third value is taken from
        // position[2].
        save.previousPosition[2] = save.position[2];
        save.shipPosition[0] = stream.read() & 0xFF;
        save.shipPosition[1] = stream.read() & 0xFF;
        save.shipPosition[2] = stream.read() & 0xFF;
        save.airshipPosition[0] = stream.read() & 0xFF;
        save.airshipPosition[1] = stream.read() & 0xFF;
        save.airshipPosition[2] = stream.read() & 0xFF;
        save.vehicle = (short) stream.read();

        boolean flags[] = save.flags;
        for (j = 0; j < flags.length; ++j) {
            // A byte of 1 sets a flag; any other value leaves it as the new SaveData has it.
            if (stream.read() != 1) continue;
            flags[j] = true;
        }

        boolean extraFlags[] = save.switches;
        for (j = 0; j < extraFlags.length; ++j) {
            if (stream.read() != 1) continue;
            extraFlags[j] = true;
        }

        save.layer = (short) (stream.read() & 0xFF);
        save.selected = (short) (stream.read() & 0xFF);
        j = 0;
        // 36 shorts, matching the 36 writeShort calls in saveGameState.
        while (j < 36) {
            save.stack[j] = readShort(stream);
            ++j;
        }

        save.stackIndex = (byte) stream.read();
        System.gc();
        assignPlaceName(save);
        pendingResource = -1;
        return save;
    }

    /**
     * Reads record 4 only when it holds exactly 7 bytes. A missing, empty or differently sized
     * record sets choice 5 to 1 and returns with the other choices and the locale unchanged.
     */
    public static void loadOptions() {
        ByteArrayInputStream slot;
        if (!((slot = Display2.openRecord(4)) != null && slot.available() != 0)) {
            menuChoices[5] = 1;
            return;
        }
        if (slot.available() != 7) {
            menuChoices[5] = 1;
            return;
        }
        int readValue;
        for (int i = 0; i < 7; i++) {
            readValue = slot.read();
            // Index 3 is read but not stored, so the sound choice keeps its current value.
            if (i == 3) continue;
            menuChoices[i] = readValue;
        }
        // Choice 6, a raw byte from the record, indexes localeIds directly.
        Display2.setLocale(Display2.localeIds[menuChoices[6]]);
        System.gc();
    }

    /**
     * Writes the layout loadGameState reads, then stores the bytes in saveCache so later loads of
     * the slot skip the record store. A null saveData writes an empty record and caches a null
     * entry, which loadGameState turns into a blank save. placeName is refreshed first but is not
     * itself written.
     */
    public static void saveGameState(SaveData saveData, int saveSlot) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(1000);
        if (saveData != null) {
            assignPlaceName(saveData);
            BitmapHeader units[] = saveData.members;
            for (int i = 0; i < units.length; i++) {
                writeInt(-1, stream);
                writeShort(units[i].jobId, stream);
                stream.write(units[i].status);
                stream.write(units[i].level);
                writeInt(units[i].experience, stream);
                writeShort(units[i].hp, stream);
                writeShort(units[i].maxHp, stream);
                String name = Display2.toText(units[i].name);
                // The length goes in one byte, followed by the low byte of each char;
                // loadGameState reads them back the same way.
                stream.write((byte) name.length());
                for (int k = 0; k < name.length(); ++k) {
                    stream.write((byte) name.charAt(k));
                }
                for (int k = 0; k < 8; k++) {
                    stream.write(units[i].charges[k]);
                    stream.write(units[i].maxCharges[k]);
                    stream.write(units[i].skills[k][0]);
                    stream.write(units[i].skills[k][1]);
                    stream.write(units[i].skills[k][2]);
                }
                stream.write(units[i].vitality);
                stream.write(units[i].strength);
                stream.write(units[i].agility);
                stream.write(units[i].intellect);
                stream.write(units[i].luck);
                writeShort(units[i].hitRate, stream);
                writeShort(units[i].evasion, stream);
                writeShort(units[i].magicDefense, stream);
                stream.write(units[i].weapon);
                stream.write(units[i].armor);
                stream.write(units[i].helmet);
                stream.write(units[i].shield);
                stream.write(units[i].accessory);
            }
            short items[][] = saveData.inventory;

            for (int i = 0; i < items.length; i++) {
                stream.write(items[i][0]);
                stream.write(items[i][1]);
            }
            short keyItems[] = saveData.keyItems;
            for (int i = 0; i < keyItems.length; i++) {
                stream.write(keyItems[i]);
            }
            stream.write(saveData.currentTile);
            writeInt(saveData.money, stream);
            writeInt(saveData.playTime, stream);
            writeInt(saveData.steps, stream);
            stream.write(saveData.mapId);
            stream.write(saveData.position[0]);
            stream.write(saveData.position[1]);
            stream.write(saveData.position[2]);
            stream.write(saveData.previousPosition[0]);
            stream.write(saveData.previousPosition[1]);
            stream.write(saveData.shipPosition[0]);
            stream.write(saveData.shipPosition[1]);
            stream.write(saveData.shipPosition[2]);
            stream.write(saveData.airshipPosition[0]);
            stream.write(saveData.airshipPosition[1]);
            stream.write(saveData.airshipPosition[2]);
            stream.write(saveData.vehicle);
            boolean flags[] = saveData.flags;
            for (int i = 0; i < flags.length; ++i) {
                stream.write(flags[i] ? 1 : 0);
            }
            boolean extraFlags[] = saveData.switches;
            for (int i = 0; i < extraFlags.length; ++i) {
                stream.write(extraFlags[i] ? 1 : 0);
            }
            stream.write(saveData.layer);
            stream.write(saveData.selected);

            for (int i = 0; i < 36; i++) {
                writeShort(saveData.stack[i], stream);
            }
            stream.write(saveData.stackIndex);
        }
        Display2.writeRecord(saveSlot, stream);
        System.gc();
        // The cache is updated after the write, so it holds what the record now contains.
        saveCacheValid[saveSlot] = true;
        saveCache[saveSlot] = saveData == null ? null : stream.toByteArray();
    }

    public static void saveOptions() {
        // Writes the seven choices as single bytes, the exact size loadOptions accepts.
        ByteArrayOutputStream os = new ByteArrayOutputStream(7);
        for (int i = 0; i < 7; i++) {
            os.write((byte) menuChoices[i]);
        }
        Display2.writeRecord(4, os);
        System.gc();
    }

    /**
     * Append mode adds at queueCount and ignores the call once three are queued; replace mode
     * clears the previews and puts this one alone in entry 0. queuedIndexes is written alongside
     * but not cleared.
     */
    static void queueState(SaveData saveData, int idx, boolean append) {
        int slot = 0;
        if (append) {
            if (queueCount == 3) {
                return;
            }
            slot = queueCount++;
        } else {
            clearQueuedStates();
            queueCount = 1;
        }
        queuedStates[slot] = saveData;
        queuedIndexes[slot] = idx;
    }

    /**
     * Nulls the three previews but leaves queueCount as it is; queueState sets the count itself.
     */
    static void clearQueuedStates() {
        for (int i = 0; i < 3; i++) {
            queuedStates[i] = null;
        }
    }

    /**
     * The same scheme as queueState with room for ten message blocks: append is ignored when full,
     * and replace clears and keeps one.
     */
    static void queueMessage(byte bytes[], boolean append) {
        int slot = 0;
        if (append) {
            if (messageCount == 10) {
                return;
            }
            slot = messageCount++;
        } else {
            clearMessages();
            messageCount = 1;
        }
        messageLines[slot] = bytes;
    }

    /**
     * Unlike clearQueuedStates, this also sets the count to zero.
     */
    static void clearMessages() {
        for (int i = 0; i < 10; i++) {
            messageLines[i] = null;
        }
        messageCount = 0;
    }

    // =========================================================================
    //  Bottom panel
    // =========================================================================

    static void layoutBottomPanel() {
        // Each of four member columns is (screenWidth - 50) / 4 wide, so 240 pixels give 47. In
        // top-panel mode the 108-pixel card sits just above the hint bar and yesNoMenu goes either
        // below the banner card or in an 80-pixel column on the right; otherwise bottomMenu takes
        // the 38-pixel row under the top strip.
        panelHeight = 108;
        slotWidth = Display2.screenWidth - 30 - 20;
        slotWidth = slotWidth / 4;

        if (inTopPanel) {
            panelY = Display2.screenHeight - 21 - 108;
            // yesNoMenu is dereferenced before the null check that follows.
            yesNoMenu.selected = -1;
            if (yesNoMenu == null) {
                return;
            }
            if (bannerVisible) {
                yesNoMenu.visibleRows = 2;
                yesNoMenu.columns = 1;
                yesNoMenu.setBoundsWithLayout(0, 38 + panelHeight, Display2.screenWidth, Display2.screenHeight - 21 - (38 + panelHeight));
            } else {
                yesNoMenu.visibleRows = 2;
                yesNoMenu.columns = 1;
                yesNoMenu.setBoundsWithLayout(Display2.screenWidth - 80, 38, 80, panelY - 38);
            }
            yesNoMenu.centerContent(true, true);
            return;
        }
        panelY = 38;
        if (bottomMenu == null) {
            return;
        }
        bottomMenu.setBoundsWithLayout(0, 38, Display2.screenWidth, 38);
        bottomMenu.centerContent(true, false);
    }

    /** Draws nothing for an index at or past queueCount, whose queued state is not set. */
    static void drawUnitCard(Graphics g, int slotIdx, int x, int y, int w, int h) {
        if (slotIdx >= queueCount) {
            return;
        }
        drawFramePanel(g, x, y, w, h);
        SaveData state = queuedStates[slotIdx];
        // The 108-pixel content block is centered in h; rows follow at offsets 0 (name), 14
        // (classSprite frame for jobId), 42, 56, 70 and 84.
        int baseY = y + 5 + (h - 108) / 2;
        int innerX = x + 10;
        // Columns step by slotWidth plus a 10-pixel gap from x + 10; the hp and level values are
        // right-aligned at each column's right edge.
        int stride = slotWidth + 10;
        // A first unit with 0 maxHp marks an empty save, and text 47 is shown instead.
        if (state.members[0].maxHp != 0) {
            for (int i = 0; i < 4; i++) {
                int ix = innerX + i * stride;
                classSprite.drawCellAt(g, state.members[i].jobId, ix + (slotWidth - classSprite.getFrameWidth(state.members[i].jobId)) / 2, baseY + 14);
                Display2.drawBytes(g, state.members[i].name, ix + slotWidth / 2, baseY + 0, 1);
                drawTextId(g, 40, ix, baseY + 42 + 0, 20);
                Display2.drawNumber(g, state.members[i].hp, ix + slotWidth, baseY + 42 + 0, 8);
                drawTextId(g, 41, ix, baseY + 56 + 0, 20);
                Display2.drawNumber(g, state.members[i].level, ix + slotWidth, baseY + 56 + 0, 8);
            }
            Display2.drawBytes(g, state.placeName, innerX, baseY + 70 + 0, 20);
            // Money and steps are right-aligned at w - 10, measured from 0 rather than x; the
            // calls here pass x 0.
            drawText(g, getString(44) + " " + state.money, w - 10, baseY + 70 + 0, 8);
            drawTextDefault(g, getString(43) + " " + formatTime(state.playTime), innerX, baseY + 84 + 0);
            drawText(g, state.steps + " " + getString(45), w - 10, baseY + 84 + 0, 8);
        } else {
            drawTextId(g, 47, x + w / 2, y + h / 2, 3);
        }
    }

    /**
     * Draws the 38-pixel banner strip with the banner text centered, then preview 0 below it at
     * the panel height.
     */
    static void drawBannerPanel(Graphics g) {
        drawFramePanel(g, 0, 0, Display2.screenWidth, 38);
        Display2.drawBytes(g, banner, Display2.screenWidth / 2, 19, 3);
        drawUnitCard(g, 0, 0, 38, Display2.screenWidth, panelHeight);
    }

    /**
     * Without the banner: an 80-pixel box on the right holds the banner text, the left panel down
     * to panelY holds the queued message blocks centered vertically, and the preview for
     * bottomMenu's selection fills the space down to the hint bar. bottomMenu must exist here even
     * in top-panel mode.
     */
    static void drawTopBar(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);

        if (bannerVisible) {
            drawBannerPanel(g);
            return;
        }

        drawFramePanel(g, Display2.screenWidth - 80, 0, 80, 38);
        if (banner != null) {
            Display2.drawBytes(g, banner, Display2.screenWidth - 80 + 40, 19, 3);
        }
        int panelWidth = Display2.screenWidth - 80;
        if (inTopPanel) {
            panelWidth = Display2.screenWidth - 80;
        }
        drawFramePanelColored(g, 0, 0, panelWidth, panelY, 0x0A0AB4);

        int textHeight = 0;
        for (int i = 0; i < messageCount; i++) {
            textHeight += Display2.countLines(messageLines[i], panelWidth - 0 - 10) * Display2.lineHeight;
        }

        // With panelY 38 and two lines at lineHeight 12, textY is 5 + (38 - 10 - 24) / 2 = 7.
        int textY = 5 + (panelY - 10 - textHeight) / 2;
        for (int i = 0; i < messageCount; i++) {
            Display2.drawTextBox(g, messageLines[i], 5, textY, panelWidth - 0 - 10, Display2.screenHeight, 0, 20);
            textY += Display2.countLines(messageLines[i], panelWidth - 0 - 10) * Display2.lineHeight;
        }

        // In top-panel mode the card starts at panelY, which is screenHeight - 129, and so gets
        // exactly 108 pixels; otherwise it starts 38 below panelY, under the bottomMenu row.
        int cardY = 0 + panelY;
        if (!inTopPanel) {
            cardY += 38;
        }
        int cardHeight = Display2.screenHeight - 21 - cardY;
        drawUnitCard(g, bottomMenu.selected, 0, cardY, Display2.screenWidth, cardHeight);
    }

    /**
     * Paints yesNoMenu in top-panel mode and bottomMenu otherwise; the chosen menu must exist.
     */
    public static void drawMainPanel(Graphics g) {
        PagedMenu menu = inTopPanel ? yesNoMenu : bottomMenu;
        menu.paint(g);
    }

    static void setBanner(byte bannerBytes[]) {
        banner = bannerBytes;
    }

    /**
     * Also makes sure yesNoMenu exists. bottomMenu is built only once, with three entries, text 85
     * followed by 1, 2 and 3, in one row of three columns.
     */
    static void initBottomMenu() {
        initYesNoMenu();
        if (bottomMenu == null) {
            bottomMenu = new PagedMenu();
            bottomMenu.setContent(0, 0, 0, 0, true, null, null);
            bottomMenu.itemTexts = new byte[3][];
            bottomMenu.itemTexts[0] = Display2.encodeText(getString(85) + " 1");
            bottomMenu.itemTexts[1] = Display2.encodeText(getString(85) + " 2");
            bottomMenu.itemTexts[2] = Display2.encodeText(getString(85) + " 3");
            bottomMenu.visibleRows = 1;
            bottomMenu.columns = 3;
            bottomMenu.compact = true;
        }
    }

    /**
     * Ignores an index with no queued preview, so the selection stays on a filled entry.
     */
    static void setBottomSelection(int index) {
        if (index >= queueCount) {
            return;
        }
        bottomMenu.selected = index;
    }

    static int getBottomSelection() {
        return bottomMenu.selected;
    }

    /**
     * Returns -1 without reading input while the top panel is active.
     */
    static int getBottomMenuId() {
        int id = -1;
        if (!inTopPanel) {
            id = bottomMenu.handleInput();
        }
        return id;
    }

    // =========================================================================
    //  Serialization (int / short write + read)
    // =========================================================================

    static void writeInt(int value, ByteArrayOutputStream out) {
        // Big-endian: 0x01020304 is written as bytes 1, 2, 3, 4, and readInt joins them back in
        // the same order.
        out.write(value >>> 24 & 0xFF);
        out.write(value >>> 16 & 0xFF);
        out.write(value >>> 8 & 0xFF);
        out.write(value >>> 0 & 0xFF);
    }

    static int readInt(ByteArrayInputStream in) {
        return (in.read() << 24) + (in.read() << 16)
                + (in.read() << 8) + (in.read() << 0);
    }

    /**
     * Keeps the high and low bytes; readShort's cast restores the sign, so bytes 0xFF 0xFE read
     * back as -2.
     */
    static void writeShort(short value, ByteArrayOutputStream out) {
        out.write(value >>> 8 & 0xFF);
        out.write(value >>> 0 & 0xFF);
    }

    static short readShort(ByteArrayInputStream in) {
        return (short) ((in.read() << 8) + (in.read() << 0));
    }

    // =========================================================================
    //  Math tables & sound mapping
    // =========================================================================

    public static int getSin(int angle) {
        // Returns the sine of a degree angle times 1000. Negative angles are raised by 360 until
        // non-negative, then folded into 0 to 90: 150 reads entry 30 and gives 500, and 210 reads
        // entry 30 and gives -500.
        while (angle < 0) {
            angle += 360;
        }
        if (180 > angle % 360) {
            return sineTable[90 - Math.abs(90 - angle % 180)];
        }
        return -sineTable[90 - Math.abs(90 - angle % 180)];
    }

    /**
     * Cosine times 1000 by the same folding, reading entry |90 - angle % 180| and negating from 90
     * to 270 degrees: 60 gives 500, 120 gives -500, and 90 and 270 read entry 0 and give 0.
     */
    public static int getCos(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        if (90 <= angle % 360 && 270 >= angle % 360) {
            return -sineTable[Math.abs(90 - angle % 180)];
        }
        return sineTable[Math.abs(90 - angle % 180)];
    }

    /**
     * Set 0 selects musicCodes and every other set value selects effectCodes; the index must lie
     * within the chosen table.
     */
    public static int getSoundCode(int soundSet, int soundIndex) {
        int code = 0;
        if (soundSet == 0) {
            code = musicCodes[soundIndex];
        } else {
            code = effectCodes[soundIndex];
        }
        return code;
    }

    /**
     * Prepares the sound only when its set is enabled and it has a code; prepareSound below does
     * the same without the enabled test.
     */
    public static void prepareSoundIfOn(int soundSet, int soundIndex) {
        if (soundSet == 0 && !musicOn) {
            return;
        }
        if (soundSet == 1 && !effectsOn) {
            return;
        }
        int code = getSoundCode(soundSet, soundIndex);
        if (code != -1) {
            Display2.prepareSound(code);
        }
    }

    public static void prepareSound(int soundSet, int soundIndex) {
        int code = getSoundCode(soundSet, soundIndex);
        if (code != -1) {
            Display2.prepareSound(code);
        }
    }

    /**
     * Plays the sound unless its set is muted or it is already playing. Starting one from
     * set 0 first stops the rest of that set.
     */
    public static void playSound(int soundSet, int soundIndex) {
        if (soundSet == 0 && !musicOn) {
            return;
        }
        if (soundSet == 1 && !effectsOn) {
            return;
        }
        int code = getSoundCode(soundSet, soundIndex);
        int loops = 1;
        // Set 0 plays with loops -1 except for indexes 0, 16, 18 and 19.
        if (soundSet == 0 && soundIndex != 0 && soundIndex != 19 && soundIndex != 16 && soundIndex != 18) {
            loops = -1;
        }
        // A sound already playing is left running and not restarted; this test comes before set 0
        // stops its other sounds, so a playing track keeps going.
        if (isSoundPlaying(soundSet, soundIndex)) {
            return;
        }
        if (soundSet == 0) {
            stopSounds(0);
        }
        // Starting set 0 index 0 also sets ShopScreen.musicDelay to 10.
        if (soundSet == 0 && soundIndex == 0) {
            ShopScreen.musicDelay = 10;
        }
        if (code != -1) {
            Display2.prepareSound(code);
        }
        if (code != -1) {
            Display2.playSound(code, loops);
        }
    }

    public static boolean isSoundPlaying(int soundSet, int soundIndex) {
        int code = getSoundCode(soundSet, soundIndex);
        if (code != -1) {
            return Display2.isSoundPlaying(code);
        }
        return false;
    }

    /**
     * Stops each sound of the set that Display2 reports as playing, walking all 22 or 60 codes and
     * skipping -1 entries.
     */
    public static void stopSounds(int soundSet) {
        if (soundSet == 0) {
            for (int i = 0; i < 22; i++) {
                if (musicCodes[i] == -1 || !Display2.isSoundPlaying(musicCodes[i]) || musicCodes[i] == -1) {
                    continue;
                }
                Display2.stopSound(musicCodes[i]);
            }
        } else {
            for (int i = 0; i < 60; i++) {
                if (effectCodes[i] == -1 || !Display2.isSoundPlaying(effectCodes[i]) || effectCodes[i] == -1) {
                    continue;
                }
                Display2.stopSound(effectCodes[i]);
            }
        }
    }

    // =========================================================================
    //  Text scroll
    // =========================================================================

    static void startTextScroll(int width, int height) {
        // Resets progress to the first line and page and marks a redraw; lines are re-wrapped only
        // when the size changed or no wrap exists. With 7 lines and height 40 at lineHeight 12,
        // linesPerPage is 3, pageCount is 3 and pageStarts is {0, 3, 6, 7}.
        if (scrollText == null) {
            return;
        }
        textDirty = true;
        needRepaint = true;
        currentLine = 0;
        currentPage = 0;
        revealedChars = 0;

        if (wrapWidth != width || wrapHeight != height || scrollLines == null) {
            wrapWidth = width;
            wrapHeight = height;
            scrollLines = Display2.wrapLines(scrollText, width);
            totalLines = (scrollLines.length - 3) / 2;
            linesPerPage = height / Display2.lineHeight;
            pageCount = (totalLines + linesPerPage - 1) / linesPerPage;
            pageStarts = new int[pageCount + 1];
            pageStarts[pageCount] = totalLines;
            for (int i = 0; i < pageCount; i++) {
                pageStarts[i] = i * linesPerPage;
            }
        }
    }

    static void advanceTextScroll() {
        // While textDirty is set nothing advances; drawTextScroll clears it, so reveal moves at
        // most one step per drawn frame.
        if (textDirty) {
            return;
        }
        if (!isPageComplete()) {
            // Time-based char reveal (100ms per step)
            long now;
            // Adds 2 chars once more than 100 ms have passed in either direction, so a clock set
            // back still lets the reveal continue.
            if (((now = System.currentTimeMillis()) - lastTickMs > 0L
                    ? now - lastTickMs : -(now - lastTickMs)) > 100L) {
                revealedChars += 2;
                lastTickMs = now;
            }
            // Move on to the next line once its last char is revealed
            int limit = 2 * currentLine + 3;
            if (revealedChars > scrollLines[limit]) {
                revealedChars = scrollLines[limit] + 1;
                currentLine++;
            }

            textDirty = true;
        }
        // The clamp keeps currentLine at totalLines, the value isTextFinished tests for.
        if (currentLine >= totalLines) {
            currentLine = totalLines;
        }
    }

    /**
     * On an unfinished page it jumps to the page end; on a finished page it moves to the next
     * page's first line, and on the last finished page the position stays. revealedChars becomes
     * one past the last char of line currentLine - 1, which covers the whole page after a jump and
     * points at the new page's first char after a turn.
     */
    static void advancePage() {
        if (currentPage >= pageCount) {
            return;
        }
        if (!isPageComplete()) {
            currentLine = GameScreen.pageStarts[currentPage + 1];
        } else if (currentPage < pageCount - 1) {
            currentPage++;
            currentLine = GameScreen.pageStarts[currentPage];
        }
        revealedChars = scrollLines[2 * (currentLine - 1) + 3] + 1;
        needRepaint = true;
        textDirty = true;
    }

    /**
     * With fullPage, lines from the page start through currentLine are drawn; without it only
     * currentLine, placed at its row within the page. drawEnd stops at the page's last line, since
     * after a jump currentLine sits on the next page's first line.
     */
    static void drawTextScroll(Graphics g, boolean fullPage, int baseX, int baseY) {
        // Render the visible line range [drawStart, drawEnd] within the current page.
        int drawStart = currentLine;
        int drawEnd = currentLine;
        if (fullPage) {
            drawStart = pageStarts[currentPage];
        }
        if (drawEnd >= pageStarts[currentPage + 1]) {
            drawEnd = pageStarts[currentPage + 1] - 1;
        }
        // Vertical center the block if the text is shorter than the window.
        if (totalLines < linesPerPage) {
            baseY += (wrapHeight - totalLines * Display2.lineHeight) / 2;
        }
        // Nothing to draw, as when a draw without fullPage runs after currentLine has passed the
        // page's last line; textDirty is still cleared so advanceTextScroll can continue.
        if (drawEnd < drawStart) {
            textDirty = false;
            return;
        }
        if (!fullPage) {
            baseY += Display2.lineHeight * (drawStart - pageStarts[currentPage]);
        }
        int startChar = drawStart == 0 ? 0 : scrollLines[2 * (drawStart - 1) + 3] + 1;
        int cursorX, lineY = baseY;
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        for (int line = drawStart; line <= drawEnd; line++) {
            // Center each line horizontally.
            cursorX = baseX + (wrapWidth - scrollLines[2 * line + 3 + 1]) / 2;
            int endChar = scrollLines[2 * line + 3];
            // The last line is drawn only up to the revealed char.
            if (line == drawEnd && endChar > revealedChars) {
                endChar = revealedChars;
            }
            Display2.drawRange(g, scrollText, cursorX, lineY, startChar, endChar, 20);
            lineY += Display2.lineHeight;
            startChar = 1 + scrollLines[2 * line + 3];
        }
        textDirty = false;
    }

    /**
     * True once currentLine has reached the next page's first line, or totalLines on the last
     * page.
     */
    static boolean isPageComplete() {
        if (currentLine >= pageStarts[currentPage + 1]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True once currentLine reaches totalLines; advanceTextScroll clamps it so it does not go
     * beyond.
     */
    static boolean isTextFinished() {
        if (currentLine >= totalLines) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clearing wrapWidth with scrollLines forces a re-wrap on the next start.
     */
    static void resetTextScroll() {
        GameScreen.pageStarts = null;
        GameScreen.scrollLines = null;
        GameScreen.scrollText = null;
        GameScreen.wrapWidth = 0;
    }
}

/*
 * Every test shares one new game, set up once in @BeforeClass and held in static fields. Each test
 * must therefore leave the field at rest, and it sets up its own case by writing straight into the
 * shared SaveData: inventory slots, HP, spell charges or the map id. Tests steer the menu only
 * through key presses sent by GameHarness. expect polls the menu's currentValue and targetValue
 * together, so a state change still in progress does not pass as the state reached. Results are
 * read from gameState, from static lists on CardBattleScreen and from the field's state numbers.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (CardBattleScreen) as the field opens it with the menu key (field states 7,
 * 21, 8), on a new game begun from the title. Each test opens the menu from the field and closes
 * it again; the save and quit runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	static MainScreen title;
	static ShopScreen field;
	/**
	 * Holds the same object as GameScreen.gameState at setup; writes through it only reach the
	 * game while the game keeps that instance, and the last test reads gameState afresh after a
	 * reload.
	 */
	static SaveData game;

	@BeforeClass
	public static void newGameOnTheField() throws Exception {
		GameHarness.start();
		title = (MainScreen) Display2.screens[1];
		field = (ShopScreen) Display2.screens[2];
		GameHarness.newGame();
		GameHarness.waitFor("the field", () -> Display2.current == field && field.currentValue == 2);
		game = GameScreen.gameState;
	}

	/**
	 * Read on every call, because the field creates the menu when it opens and sets gameMenu to
	 * null when it closes, as closeMenu waits for.
	 */
	static CardBattleScreen menu() {
		return field.gameMenu;
	}

	static void openMenu() throws Exception {
		GameHarness.frames(10);
		GameHarness.press(-7);
		GameHarness.waitFor("the menu", () -> field.currentValue == 8 && menu() != null && menu().currentValue == 0);
		GameHarness.frames(3);
	}

	static void closeMenu() throws Exception {
		// At most six presses of -7, stopping as soon as gameMenu is null, back out of any nested
		// page. If the menu stays open after that, the wait below times out and fails the test.
		for (int i = 0; i < 6 && field.gameMenu != null; i++) {
			GameHarness.press(-7);
		}
		GameHarness.waitFor("the field", () -> field.currentValue == 2 && field.gameMenu == null);
	}

	/** Waits for the menu's state; a wrong state fails the test with the state it is in. */
	static void expect(int state) throws Exception {
		// The timeout is caught so the failure reports the state the menu actually reached, which
		// separates a wrong key path from a slow transition.
		try {
			GameHarness.waitFor("state " + state, () -> menu().currentValue == state && menu().targetValue == state);
		} catch (AssertionError e) {
			fail("menu state " + menu().currentValue + ", expected " + state);
		}
	}

	static void down(int times) throws Exception {
		for (int i = 0; i < times; i++) {
			GameHarness.direction(Canvas.DOWN);
		}
	}

	/**
	 * A slot is an (id, count) pair; id 0 with count 0 is the empty slot that clearInventory
	 * writes into every slot.
	 */
	static void give(int slot, int id, int count) {
		game.inventory[slot][0] = (short) id;
		game.inventory[slot][1] = (short) count;
	}

	static void clearInventory() {
		for (int i = 0; i < game.inventory.length; i++) {
			give(i, 0, 0);
		}
	}

	@Test
	public void a_healingItemHealsAMemberAndIsUsedUp() throws Exception {
		clearInventory();
		// Two of item 1 and HP set to 1, so the first use is not refused for full HP and one item
		// is left afterwards.
		give(0, 1, 2);
		BitmapHeader first = game.members[0];
		first.hp = 1;
		openMenu();
		GameHarness.fire();
		expect(12);
		GameHarness.fire();
		expect(1);
		GameHarness.fire();
		GameHarness.fire();
		expect(22);
		// With one item still left after this use, the menu stays on the member choice (22); HP
		// goes from 1 to at least 31.
		GameHarness.fire();
		expect(22);
		assertTrue(first.hp >= 31);
		assertEquals(1, game.inventory[0][1]);

		// at full HP the item is refused and kept
		first.hp = first.maxHp;
		GameHarness.fire();
		GameHarness.frames(10);
		assertEquals(22, menu().currentValue);
		assertEquals(1, game.inventory[0][1]);

		// the last one empties its slot and leaves the member list
		first.hp = 1;
		GameHarness.fire();
		expect(1);
		assertEquals(0, game.inventory[0][0]);
		assertEquals(0, CardBattleScreen.inventoryMenu.itemTexts[0].length);
		closeMenu();
	}

	@Test
	public void b_restItemsWorkOnTheWorldMapOnlyAndStartTheFieldRest() throws Exception {
		clearInventory();
		give(0, 4, 1);
		give(1, 5, 1);
		game.members[0].hp = 1;
		openMenu();
		GameHarness.fire();
		GameHarness.fire();
		expect(1);

		// in a town (map 1) the rest item is refused
		game.mapId = 1;
		GameHarness.fire();
		GameHarness.fire();
		GameHarness.frames(5);
		assertEquals(1, menu().currentValue);
		assertEquals(1, game.inventory[0][1]);
		// Back on map 0, so the next fire on the same selection is accepted.
		game.mapId = 0;

		// item 4 returns 5: the field heals 30 HP and starts its rest sequence with the save
		GameHarness.fire();
		GameHarness.waitFor("the field", () -> field.gameMenu == null);
		assertEquals(31, game.members[0].hp);
		assertEquals(0, game.inventory[0][0]);
		assertEquals(1, game.inventory[1][1]);
		GameHarness.waitFor("the rest sequence", () -> field.sequenceStep != 0);
		// the field's save screens open on the slot list (its step 4); back leaves them
		GameHarness.waitFor("the save slots", () -> field.actionIndex == 4);
		GameHarness.press(-7);
		GameHarness.waitFor("the end of the rest", () -> field.sequenceStep == 0);
	}

	@Test
	public void c_sortingOrdersTheItemsAndTheKeyItemsPageListsThem() throws Exception {
		clearInventory();
		give(0, 5, 1);
		give(2, 2, 4);
		give(3, 1, 3);
		// Slot 1 is left empty and item 3 has count 0, so sorting must close the gap and drop the
		// zero-count entry. That gives ids 1, 2, 5 and then an empty slot.
		give(4, 3, 0);
		game.keyItems[0] = 95;
		game.keyItems[1] = 96;
		openMenu();
		GameHarness.fire();
		expect(12);
		// From the items page (12), right then fire runs the sort; the three frames let it finish
		// before the slots are read.
		GameHarness.direction(Canvas.RIGHT);
		GameHarness.fire();
		GameHarness.frames(3);
		assertArrayEquals(new short[] { 1, 3 }, game.inventory[0]);
		assertArrayEquals(new short[] { 2, 4 }, game.inventory[1]);
		assertArrayEquals(new short[] { 5, 1 }, game.inventory[2]);
		assertArrayEquals(new short[] { 0, 0 }, game.inventory[3]);
		// An item's name is text 349 + 2 * id, so item 1 reads text 351 and must be the first row
		// once sorted.
		assertEquals(Display2.toText(Display2.getText(349 + 2 * 1)), Display2.toText(CardBattleScreen.inventoryMenu.itemTexts[0]));

		// A second right then fire opens the key items page (21); key item 95's name is text 349 +
		// 190 = 539.
		GameHarness.direction(Canvas.RIGHT);
		GameHarness.fire();
		expect(21);
		assertEquals(Display2.toText(Display2.getText(349 + 2 * 95)), Display2.toText(CardBattleScreen.keyItemMenu.itemTexts[0]));
		// picking one key item and then another swaps them
		GameHarness.fire();
		GameHarness.direction(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.frames(2);
		assertEquals(96, game.keyItems[0]);
		assertEquals(95, game.keyItems[1]);
		closeMenu();
	}

	/** Magic, member 2 (class 4) chosen: the spell list of that member. */
	static void openSpells() throws Exception {
		openMenu();
		down(1);
		GameHarness.fire();
		expect(10);
		down(2);
		GameHarness.fire();
		expect(14);
		GameHarness.fire();
		expect(2);
	}

	@Test
	public void d_aFieldSpellSpendsAChargeAndBattleSpellsAreRefused() throws Exception {
		BitmapHeader caster = game.members[2];
		caster.skills[0][0] = 1;     // heal one member
		caster.skills[0][1] = 33;    // a battle-only spell
		caster.charges[0] = 2;
		caster.maxCharges[0] = 2;
		game.members[0].hp = 1;
		openSpells();
		// The first fire picks spell 1 from row 0 and the second aims it at member 0; the menu
		// stays on the target choice (16) while charges remain, here 2 down to 1.
		GameHarness.fire();
		expect(16);
		GameHarness.fire();
		expect(16);
		assertTrue(game.members[0].hp > 1);
		assertEquals(1, caster.charges[0]);

		// the last charge goes back to the spell list; with none left the spell is refused
		game.members[0].hp = 1;
		GameHarness.fire();
		expect(2);
		assertEquals(0, caster.charges[0]);
		GameHarness.fire();
		GameHarness.frames(5);
		assertEquals(2, menu().currentValue);

		// The charges are refilled so that the refusal that follows can only come from spell 33
		// being battle-only, not from an empty level.
		caster.charges[0] = 2;
		GameHarness.direction(Canvas.RIGHT);
		GameHarness.fire();
		GameHarness.frames(5);
		assertEquals(2, menu().currentValue);
		assertEquals(2, caster.charges[0]);
		closeMenu();
	}

	/** In the equipment page: the owned items offered for the weapon slot of the member shown. */
	static int[] offeredWeapons() throws Exception {
		GameHarness.fire();
		expect(19);
		GameHarness.fire();
		expect(20);
		int[] ids = new int[CardBattleScreen.equipChoices.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = CardBattleScreen.equipChoices[i][0];
		}
		return ids;
	}

	@Test
	public void e_equipmentFollowsClassMasksAndMovesItems() throws Exception {
		clearInventory();
		give(0, 8, 1);      // weapon for every class
		give(1, 9, 1);      // weapon for fighters (classes 0-2)
		give(2, 10, 1);     // weapon for casters (classes 3-5)
		BitmapHeader fighter = game.members[0];
		openMenu();
		down(2);
		GameHarness.fire();
		expect(10);
		GameHarness.fire();
		expect(3);
		// KEY_NUM3 moves the shown member one forward, so two presses go from member 0 to member
		// 2, whose class 4 is offered weapons 8 and 10 but not the fighters' 9.
		GameHarness.press(Canvas.KEY_NUM3);
		GameHarness.press(Canvas.KEY_NUM3);
		assertEquals(4, game.members[CardBattleScreen.cursorSlot].jobId);
		assertArrayEquals(new int[] { 8, 10 }, offeredWeapons());
		GameHarness.press(-7);
		GameHarness.press(-7);
		expect(3);
		// KEY_NUM1 steps one member back, so two presses return from member 2 to member 0, the
		// fighter.
		GameHarness.press(Canvas.KEY_NUM1);
		GameHarness.press(Canvas.KEY_NUM1);
		assertArrayEquals(new int[] { 8, 9 }, offeredWeapons());

		// Attack before equipping; the later comparison shows that the new weapon's bonus is
		// counted.
		int attack = GameScreen.getAttack(0);
		GameHarness.direction(Canvas.DOWN);
		GameHarness.fire();
		expect(19);
		// The weapon field stores the id minus 7: weapon 9 is kept as 2, and 0, the bare-hand row
		// of id 7, is what Remove leaves.
		assertEquals(9 - 7, fighter.weapon);
		assertEquals(0, game.inventory[1][0]);
		assertTrue(GameScreen.getAttack(0) > attack);

		// Remove puts it back into the inventory
		GameHarness.press(-7);
		expect(3);
		GameHarness.direction(Canvas.RIGHT);
		GameHarness.direction(Canvas.RIGHT);
		GameHarness.fire();
		expect(19);
		GameHarness.fire();
		GameHarness.frames(2);
		assertEquals(0, fighter.weapon);
		// findSlot is used because the weapon may return to any free slot, not slot 1. If id 9
		// were missing, the -1 it returns would make the index throw and fail the test.
		assertEquals(1, game.inventory[findSlot(9)][1]);
		closeMenu();
	}

	/**
	 * Returns the first slot holding the id, or -1.
	 */
	static int findSlot(int id) {
		for (int i = 0; i < game.inventory.length; i++) {
			if (game.inventory[i][0] == id) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void f_statusShowsEachMemberInTurn() throws Exception {
		openMenu();
		down(3);
		GameHarness.fire();
		expect(10);
		GameHarness.fire();
		expect(4);
		// The status page starts on member 0.
		assertEquals(0, CardBattleScreen.cursorSlot);
		GameHarness.press(Canvas.KEY_NUM3);
		assertEquals(1, CardBattleScreen.cursorSlot);
		// Two steps back from member 1 wrap past member 0 to member 3.
		GameHarness.press(Canvas.KEY_NUM1);
		GameHarness.press(Canvas.KEY_NUM1);
		assertEquals(3, CardBattleScreen.cursorSlot);
		GameHarness.press(-7);
		expect(10);
		closeMenu();
	}

	@Test
	public void g_orderSwapsTwoMembersWithTheSlide() throws Exception {
		BitmapHeader first = game.members[0];
		BitmapHeader second = game.members[1];
		openMenu();
		down(4);
		GameHarness.fire();
		expect(10);
		GameHarness.fire();
		expect(5);
		// Down then fire picks the second member to swap with the first. The menu runs the slide
		// as state 11 and then returns to 10, with slideStep left at 4.
		GameHarness.direction(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.waitFor("the slide", () -> menu().currentValue == 11);
		expect(10);
		assertEquals(4, CardBattleScreen.slideStep);
		assertSame(second, game.members[0]);
		assertSame(first, game.members[1]);
		closeMenu();
	}

	@Test
	public void h_closingReturnsToTheFieldWhereItWasOpened() throws Exception {
		// The position is taken before opening, so the comparison shows that closing the menu
		// neither moves nor resets the leader.
		int x = game.position[0], y = game.position[1];
		openMenu();
		GameHarness.press(-7);
		GameHarness.waitFor("the field", () -> field.currentValue == 2 && field.gameMenu == null);
		assertEquals(x, game.position[0]);
		assertEquals(y, game.position[1]);
	}

	@Test
	public void i_saveAndQuitSuspendsIntoRecordThreeAndContinueOffersIt() throws Exception {
		game.money = 4321;
		openMenu();
		// Up moves to the save-and-quit entry, whose confirmation is state 25; a second up and
		// fire accept it.
		GameHarness.direction(Canvas.UP);
		GameHarness.fire();
		expect(25);
		GameHarness.direction(Canvas.UP);
		GameHarness.fire();
		GameHarness.waitFor("the title menu", () -> Display2.current == title && title.currentValue == 25);
		// The suspend is written to record 3, and the title's first entry has colour 0 and is
		// already selected.
		assertNotNull(Display2.openRecord(3));
		assertEquals(0, MainScreen.mainMenu.itemColors[0]);
		assertEquals(0, MainScreen.mainMenu.selected);

		GameHarness.fire();
		GameHarness.waitFor("the question", () -> title.currentValue == 17);
		GameHarness.direction(Canvas.UP);
		GameHarness.fire();
		GameHarness.waitFor("the field", () -> Display2.current == field && field.currentValue == 2);
		assertEquals(4321, GameScreen.gameState.money);
		// Continuing restores the suspended money of 4321 and deletes record 3, so the suspend can
		// be continued only once.
		assertNull(Display2.openRecord(3));
	}
}

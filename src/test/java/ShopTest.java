import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shops and services of the field screen (ShopScreen script ops 8 and 9) on a new game begun
 * from the title: the town of tools/make_field.py holds an item shop and an inn, and
 * tools/make_shops.py adds a weapon and an armour shop, two spell shops and a clinic. Each test
 * stands the leader in front of a shopkeeper, talks to him with the action key and plays the
 * shop with keys; the stock and prices are the "cp" tables 0, 1, 6-11 and 14.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

	static ShopScreen field;
	static SaveData game;

	@BeforeClass
	public static void newGameInTheTown() throws Exception {
		GameHarness.start();
		// Set once for the whole class and never put back.
		Display2.frameRate = 90;
		field = (ShopScreen) Display2.screens[2];
		GameHarness.newGame();
		game = GameScreen.gameState;
		GameHarness.idle();
		// the town's entrance is right above the start
		GameHarness.direction(Canvas.UP);
		GameHarness.idle();
		assertEquals(1, game.mapId);
	}

	/** Op 20 places the leader, op 4 turns him (0 down, 1 left, 2 up, 3 right); then he talks. */
	static void talkTo(int x, int y, int facing, int op) throws Exception {
		// Restarting at 0 runs the new code from its first byte: op 20 takes x and y, op 4 takes
		// the facing.
		field.scriptPos = 0;
		field.scriptCode = new byte[] { 20, (byte) x, (byte) y, 4, (byte) facing };
		GameHarness.idle();
		GameHarness.fire();
		// animFrame 1 marks the op as started, not just selected.
		GameHarness.waitFor("op " + op, () -> field.eventState == op && field.animFrame == 1);
	}

	/** Waits for a shop phase (op 8) that takes keys. */
	static void phase(int phase) throws Exception {
		// Both step fields must agree and the effects must have ended, so keys are not sent during
		// a transition.
		GameHarness.waitFor("shop phase " + phase, () -> field.eventState == 8 && field.scriptStep == phase
				&& field.activeState == phase && field.effectTimer == 0 && field.effectVolume <= 0);
	}

	/** Waits for a service state (op 9, runStateMachine) that takes keys. */
	static void service(int state) throws Exception {
		GameHarness.waitFor("service state " + state, () -> field.eventState == 9 && field.actionIndex == state
				&& field.effectTimer == 0 && field.effectVolume <= 0);
	}

	static void keys(int... gameActions) throws Exception {
		for (int action : gameActions) {
			GameHarness.direction(action);
		}
	}

	static void back() throws Exception {
		GameHarness.press(-7);
	}

	static int owned(int id) {
		int slot = GameScreen.findItemIndex(id);
		return slot == -1 ? 0 : game.inventory[slot][1];
	}

	static int price(int id) {
		return GameScreen.itemRecords[id][0];
	}

	/**
	 * Id 0 marks a free slot. If the item is absent, the first free slot takes it.
	 */
	static void setOwned(int id, int count) {
		int slot = GameScreen.findItemIndex(id);
		if (slot == -1) {
			slot = GameScreen.findItemIndex(0);
			game.inventory[slot][0] = (short) id;
		}
		game.inventory[slot][1] = (short) count;
	}

	@Test
	public void a_buyingAddsTheChosenCountAndTakesItsPrice() throws Exception {
		talkTo(4, 5, 2, 8);
		phase(1);
		assertEquals(2, field.shopType);
		fire();
		phase(2);
		short[] stock = GameScreen.shopStock[2][0];
		assertEquals(stock[5], ShopScreen.stockMenu.itemTexts.length);
		keys(Canvas.DOWN);
		int id = stock[1], owned = owned(id);
		game.money = 1000;
		fire();
		phase(3);
		// right adds one, up adds ten, left and down take them away again
		keys(Canvas.RIGHT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN);
		assertEquals(3, field.pressCount);
		fire();
		phase(2);
		assertEquals(owned + 3, owned(id));
		assertEquals(1000 - 3 * price(id), game.money);
		back();
		phase(1);
		back();
		GameHarness.idle();
	}

	@Test
	public void b_sellingPaysHalfThePriceRoundedDownAndRemovesTheItem() throws Exception {
		setOwned(2, 3);
		int money = game.money;
		talkTo(4, 5, 2, 8);
		phase(1);
		keys(Canvas.DOWN);
		fire();
		phase(4);
		// The sell list's selection equals the item's inventory slot, so DOWN is pressed until
		// they match.
		while (ShopScreen.sellMenu.selected != GameScreen.findItemIndex(2)) {
			keys(Canvas.DOWN);
		}
		fire();
		phase(5);
		// the count stops at the three owned
		keys(Canvas.UP);
		assertEquals(3, field.pressCount);
		fire();
		phase(4);
		assertEquals(55, price(2));
		// Half of 55 rounded down is 27, so three sold pay 81.
		assertEquals(money + 3 * 27, game.money);
		assertEquals(-1, GameScreen.findItemIndex(2));
		back();
		phase(1);
		back();
		GameHarness.idle();
	}

	/** Samples the marker left of a member's portrait: 8 x 8 from (x - 8, y + 12), and the "=". */
	static int[] marker(int member) {
		int[] p = field.slotPositions[member];
		int[] pixels = new int[8 * 14];
		// Width 8 is also the scan length, so row r starts at index 8 * r.
		Display2.frameImage.getRGB(pixels, 0, 8, p[0] - 8, p[1] + 6, 8, 14);
		return pixels;
	}

	static boolean holds(int[] pixels, int rgb) {
		for (int pixel : pixels) {
			// The alpha byte is masked off before comparing.
			if ((pixel & 0xFFFFFF) == rgb) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void c_equipmentShopsMarkWhoCanUseAnItemAndWhetherItIsBetter() throws Exception {
		talkTo(5, 3, 2, 8);
		phase(1);
		assertEquals(0, field.shopType);
		fire();
		phase(2);
		// the second weapon (id 9, weaponRecords row 2) fits the fighters' class mask only
		keys(Canvas.DOWN);
		int id = GameScreen.shopStock[0][0][1];
		assertEquals(9, id);
		assertArrayEquals(new int[] { 41, 41, 30, 30 }, field.memberColors);
		GameHarness.frames(3);
		// Row 10, column 4 of the sample: (x - 4, y + 16) next to the portrait.
		int icon = marker(1)[8 * 10 + 4] & 0xFFFFFF;
		assertNotEquals(0, icon);
		assertFalse(holds(marker(2), icon));
		assertFalse(holds(marker(3), icon));
		// with the weapon in hand member 0 gains nothing: "=" instead of the arrow
		assertTrue(holds(marker(0), icon));
		// Stored as id minus 7: 9 becomes 2.
		game.members[0].weapon = (byte) (id - 7);
		GameHarness.frames(3);
		assertFalse(holds(marker(0), icon));
		assertTrue(holds(marker(0), 0xFFFFFF));
		assertEquals(1, GameScreen.countEquipped(id));
		game.members[0].weapon = 0;
		// buying adds the weapon to the bag; nobody equips it here
		fire();
		phase(3);
		fire();
		phase(2);
		assertEquals(1, owned(id));
		assertEquals(0, game.members[0].weapon);
		back();
		phase(1);
		back();
		GameHarness.idle();
	}

	@Test
	public void d_spellShopsTeachAMemberOfAFittingClassIntoAFreeSlotOfTheLevel() throws Exception {
		game.money = 1000;
		talkTo(9, 3, 2, 8);
		phase(6);
		assertEquals(3, field.shopType);
		fire();
		phase(7);
		// the money panel right of the shop's title, drawn every frame of this phase
		GameHarness.frames(2);
		int[] pixel = new int[1];
		Display2.frameImage.getRGB(pixel, 0, 1, Display2.screenWidth - 72, 30, 1, 1);
		assertEquals(0x0A7828, pixel[0] & 0xFFFFFF);
		// spell 1 (level 1) to member 0, a fighter: refused, nothing paid
		fire();
		phase(8);
		fire();
		phase(7);
		assertArrayEquals(new byte[3], game.members[0].skills[0]);
		assertEquals(1000, game.money);
		// member 2 may learn it: first free slot of level 1, the price paid
		fire();
		phase(8);
		// Two rights move from member 0 to member 2.
		keys(Canvas.RIGHT, Canvas.RIGHT);
		assertEquals(2, GameScreen.memberIndex);
		fire();
		phase(7);
		assertArrayEquals(new byte[] { 1, 0, 0 }, game.members[2].skills[0]);
		assertEquals(1000 - GameScreen.spellRecords[1][10], game.money);
		// a full level refuses spell 4
		game.members[2].skills[0] = new byte[] { 1, 2, 3 };
		int money = game.money;
		// Three downs move from spell 1 to spell 4.
		keys(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN);
		fire();
		phase(8);
		keys(Canvas.RIGHT, Canvas.RIGHT);
		fire();
		phase(7);
		assertArrayEquals(new byte[] { 1, 2, 3 }, game.members[2].skills[0]);
		assertEquals(money, game.money);
		// spell 5 is level 2: its own row
		keys(Canvas.DOWN);
		fire();
		phase(8);
		keys(Canvas.RIGHT, Canvas.RIGHT);
		fire();
		phase(7);
		assertEquals(5, game.members[2].skills[1][0]);
		back();
		phase(6);
		back();
		GameHarness.idle();
	}

	@Test
	public void e_theInnRestsThePartyForItsPriceAndSavesIntoASlotWithPreviews() throws Exception {
		game.money = 500;
		game.members[0].hp = 3;
		game.members[2].charges[0] = 0;
		game.members[3].status = 1;
		game.members[3].hp = 0;
		talkTo(12, 4, 1, 9);
		service(1);
		fire();
		service(2);
		// Cleared so the length check below can only pass if the rest sequence loads the slots
		// again.
		GameScreen.savedGames = null;
		fire();
		// the rest sequence loads the three save slots for the previews, then lists them
		service(4);
		assertEquals(3, GameScreen.savedGames.length);
		assertEquals(500 - GameScreen.servicePrices[0][0], game.money);
		assertEquals(game.members[0].maxHp, game.members[0].hp);
		assertEquals(game.members[2].maxCharges[0], game.members[2].charges[0]);
		// A member with status 1 stays at 0 HP through the rest.
		assertEquals(0, game.members[3].hp);
		// slot 1, then "yes" over "no"
		fire();
		service(6);
		keys(Canvas.UP);
		fire();
		service(7);
		SaveData saved = GameScreen.loadGameState(0);
		assertEquals(game.money, saved.money);
		assertEquals(1, saved.mapId);
		// After saving into the first slot, the live game object is kept as that slot's preview.
		assertSame(game, GameScreen.savedGames[0]);
		back();
		service(4);
		back();
		GameHarness.idle();
	}

	@Test
	public void f_theClinicRevivesAFallenMemberWithOneHpForItsPrice() throws Exception {
		// Relies on the inn test leaving member 3 fallen.
		assertEquals(1, game.members[3].status);
		game.money = 500;
		talkTo(14, 3, 2, 9);
		service(10);
		assertArrayEquals(new int[] { 3 }, field.itemList);
		fire();
		service(1);
		fire();
		service(10);
		assertNull(field.itemList);
		assertEquals(0, game.members[3].status);
		assertEquals(1, game.members[3].hp);
		assertEquals(500 - GameScreen.servicePrices[0][1], game.money);
		back();
		GameHarness.idle();
	}

	@Test
	public void g_leavingReturnsToTheFieldWhereTheShopWasOpened() throws Exception {
		talkTo(4, 5, 2, 8);
		phase(1);
		back();
		GameHarness.idle();
		assertEquals(1, game.mapId);
		assertEquals(4, field.playerPos[0]);
		assertEquals(5, field.playerPos[1]);
		// resetGame turns the leader to face down
		assertEquals(0, field.playerPos[2]);
		assertEquals(0, field.animFrame);
	}

	@Test
	public void h_tooLittleMoneyRefusesThePurchaseAndChangesNothing() throws Exception {
		talkTo(4, 5, 2, 8);
		phase(1);
		fire();
		phase(2);
		int id = GameScreen.shopStock[2][0][0], owned = owned(id);
		// One short of the price.
		game.money = price(id) - 1;
		fire();
		GameHarness.waitFor("the refusal", () -> field.displayStep == 4);
		phase(2);
		assertEquals(price(id) - 1, game.money);
		assertEquals(owned, owned(id));
		back();
		phase(1);
		back();
		GameHarness.idle();
	}

	@Test
	public void i_theCountKeepsOwnedPlusEquippedAtMost99() throws Exception {
		int id = GameScreen.shopStock[2][0][0];
		// With 95 owned, the count stops at 4, since 95 + 4 = 99.
		setOwned(id, 95);
		game.money = 10000;
		talkTo(4, 5, 2, 8);
		phase(1);
		fire();
		phase(2);
		fire();
		phase(3);
		// UP from the starting 1 would give 11, but it is held to 4.
		keys(Canvas.UP);
		assertEquals(4, field.pressCount);
		fire();
		phase(2);
		assertEquals(99, owned(id));
		// with 99 the shop refuses at once
		fire();
		GameHarness.waitFor("the refusal", () -> field.displayStep == 3);
		phase(2);
		assertEquals(10000 - 4 * price(id), game.money);
		back();
		phase(1);
		back();
		GameHarness.idle();
	}

	@Test
	public void j_theBareHandRowOfAWeaponShopMarksThePortraitsToo() throws Exception {
		short[] stock = GameScreen.shopStock[0][0];
		short kept = stock[1];
		// Restored before leaving so later tests see the original stock.
		stock[1] = 7;
		talkTo(5, 3, 2, 8);
		phase(1);
		fire();
		phase(2);
		keys(Canvas.DOWN);
		GameHarness.frames(3);
		// id 7 is weaponRecords row 0, which every class may use: nobody gains, "=" for each
		for (int member = 0; member < 4; member++) {
			assertTrue(holds(marker(member), 0xFFFFFF));
		}
		stock[1] = kept;
		back();
		phase(1);
		back();
		GameHarness.idle();
	}

	@Test
	public void k_theSellListTakesTheListAreaOfTheScreenAsItIsNow() throws Exception {
		int height = Display2.screenHeight;
		talkTo(4, 5, 2, 8);
		phase(1);
		// The screen is made 70 pixels shorter, so the list's bottom must follow the new height.
		Display2.instance.sizeChanged(Display2.screenWidth, height - 70);
		keys(Canvas.DOWN);
		fire();
		phase(4);
		// the list runs down to the top of the bottom bar at screenHeight - 58
		assertEquals(height - 70 - 57, ShopScreen.sellMenu.top + ShopScreen.sellMenu.height);
		Display2.instance.sizeChanged(Display2.screenWidth, height);
		back();
		phase(1);
		back();
		GameHarness.idle();
	}

	static void fire() throws Exception {
		GameHarness.fire();
	}
}

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle (BattleScene) as the field screen runs it: a new game begun from the title walks the
 * world map of tools/make_field.py into a random encounter, op 7 starts the scripted fights of
 * tools/make_data.py (FORMATIONS), and the keys play them. The dice can be held at one value so
 * that rolls, turn order and spawns come out the same every run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	/** GameScreen.random, held at a value while `held` is not -1. */
	static class Dice extends Random {
		/**
		 * Only nextInt() is held. Random's nextInt(int) and its other draws go through next(bits)
		 * and stay random.
		 */
		int held = -1;

		public int nextInt() {
			return held >= 0 ? held : super.nextInt();
		}
	}

	static MainScreen title;
	static ShopScreen field;
	static SaveData game;
	/**
	 * Tests run in name order and share this game, these dice and whatever battle state each
	 * leaves behind, so each test starts where the one before it ended.
	 */
	static Dice dice = new Dice();

	@BeforeClass
	public static void newGameOnTheField() throws Exception {
		GameHarness.start();
		title = (MainScreen) Display2.screens[1];
		field = (ShopScreen) Display2.screens[2];
		GameHarness.waitFor("the title menu", () -> title.currentValue == 25);
		// The dice are set after the title appears and before the new game, so every roll of that
		// game goes through them.
		GameScreen.random = dice;
		// 200 frames a second: every wait below counts frames or states, not time.
		Display2.frameRate = 200;
		newGame();
	}

	static void newGame() throws Exception {
		GameHarness.newGame();
		// game is read again after each new game.
		game = GameScreen.gameState;
		GameHarness.waitFor("the world map", () -> Display2.current == field && field.currentValue == 2
				&& field.scriptCode == null && field.eventState == 0 && field.inputLocked);
	}

	static BattleScene battle() {
		return field.battleScene;
	}

	/** Op 7 (ShopScreen.beginSetup): backdrop stage, formation. */
	static void scriptedBattle(int stage, int formation) throws Exception {
		// Waiting for no script first keeps the injected one from cutting into a running script.
		GameHarness.waitFor("no script", () -> field.scriptCode == null && field.eventState == 0);
		field.scriptPos = 0;
		// The bytes are signed, so a stage or formation above 127 would arrive negative. 123 still
		// fits.
		field.scriptCode = new byte[] { 7, (byte) stage, (byte) formation };
		GameHarness.waitFor("the battle", () -> field.currentValue == 5 && battle().currentValue > 0);
	}

	static void commandMenu(int slot) throws Exception {
		// delayTicks must also be 0, so the key is not sent while the menu is still counting down.
		GameHarness.waitFor("member " + slot + "'s commands", () -> battle().currentValue == 1
				&& battle().targetValue == 1 && BattleScene.activeSlot == slot && BattleScene.delayTicks == 0);
	}

	/** Fight 0, Magic 1, Items 2, Run 3 for the member whose menu is open. */
	static void command(int slot, int entry) throws Exception {
		commandMenu(slot);
		while (BattleScene.actionPanel.selected != entry) {
			// One press moves one entry; the loop stops on the one asked for.
			GameHarness.direction(BattleScene.actionPanel.selected < entry ? Canvas.DOWN : Canvas.UP);
		}
		GameHarness.fire();
	}

	static void confirmTarget() throws Exception {
		GameHarness.waitFor("the target cursor", () -> battle().currentValue == 5 && BattleScene.delayTicks == 0);
		GameHarness.fire();
	}

	/** Items for the member whose menu opens, the item in inventory slot itemSlot, the first target. */
	static void useItem(int slot, int itemSlot) throws Exception {
		command(slot, 2);
		GameHarness.waitFor("the item list", () -> battle().currentValue == 4);
		while (BattleScene.itemPanel.selected != itemSlot) {
			GameHarness.direction(Canvas.DOWN);
		}
		GameHarness.fire();
		confirmTarget();
	}

	static void fightRound() throws Exception {
		for (int slot = 0; slot < 4; slot++) {
			// Members with any of status bits 0x01, 0x02, 0x10 or 0x20 get no menu. Status 1 is a
			// fallen member, as test d sets it.
			if ((game.members[slot].status & 0x33) == 0) {
				command(slot, 0);
				confirmTarget();
			}
		}
	}

	static void waitForRoundEnd() throws Exception {
		GameHarness.waitFor("the next round or the end", () -> battle().currentValue == 1 && battle().targetValue == 1
				|| battle().currentValue == 26 || battle().currentValue == 27 || field.currentValue != 5);
	}

	/** The result pages, then back on the field. */
	static void readResultsAndLeave() throws Exception {
		// Fire turns page 26 over. Any other state passes one frame at a time until state 28 or
		// the field.
		while (field.currentValue == 5 && battle().currentValue != 28) {
			if (battle().currentValue == 26) {
				GameHarness.fire();
			} else {
				GameHarness.frames(1);
			}
		}
		GameHarness.waitFor("the field again", () -> field.currentValue == 2 && field.inputLocked);
	}

	static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		// These are private methods of BattleScene, called on the field's current battle scene.
		Method method = BattleScene.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(battle(), args);
	}

	static int aliveEnemies() {
		int count = 0;
		for (int[] enemy : BattleScene.enemyStats) {
			// An enemy counts only while present ([26] is 1) and not fallen (bit 0 of [24] is
			// clear).
			count += enemy[26] == 1 && (enemy[24] & 1) == 0 ? 1 : 0;
		}
		return count;
	}

	@Test
	public void a_aStepOnTheWorldMapCanStartABattle() throws Exception {
		GameHarness.direction(Canvas.LEFT);
		GameHarness.waitFor("the step", () -> field.playerPos[0] == 153 && field.eventState == 0);
		// 80 >>> 1 = 40: the roll is below the chance, table (153-1)/32 + 160/32*8 = 44 gives
		// formation 0 (two blobs, 40 % 2 extra), the first-strike roll lands between 10 and 90.
		dice.held = 80;
		field.holdTimer = 100;
		GameHarness.direction(Canvas.DOWN);
		GameHarness.waitFor("the battle", () -> field.currentValue == 5 && battle().currentValue == 1);
		assertEquals(0, BattleScene.baseIndex);
		assertEquals(0, BattleScene.stageIndex);
		assertEquals(2, aliveEnemies());
		assertEquals(14, BattleScene.enemyStats[0][23]);
		assertEquals("Blob", Display2.toText(BattleScene.enemyMenu.itemTexts[0]));
		assertEquals(Display2.screenWidth, BattleScene.backdrop.getFrameWidth(0));
		assertEquals(0, BattleScene.activeSlot);
		assertFalse(BattleScene.autoBattle || BattleScene.autoLose);
	}

	@Test
	public void b_runTakesThePartyBackToTheField() throws Exception {
		int hp = game.members[0].hp;
		for (int slot = 0; slot < 4; slot++) {
			command(slot, 3);
		}
		// Turn order stays 0..5 with the dice held; member 0's roll 40 % 35 beats 40 % 3.
		GameHarness.waitFor("the retreat", () -> battle().currentValue == 38);
		GameHarness.waitFor("the field again", () -> field.currentValue == 2 && field.inputLocked);
		// Running away leaves HP and experience as they were.
		assertEquals(hp, game.members[0].hp);
		assertEquals(0, game.members[0].experience);
	}

	@Test
	public void c_fightMagicItemsAndCancelInAScriptedBattle() throws Exception {
		game.members[2].skills[0][0] = 33;
		game.members[2].charges[0] = game.members[2].maxCharges[0] = 2;
		field.addItem(1, 2);
		int itemSlot = GameScreen.findItemSlot(1);
		game.members[0].hp = 20;
		// Member 2 gets spell 33 with two charges and the party two of item 1, so each use shows
		// as one less.
		scriptedBattle(3, 0);
		assertEquals(2, aliveEnemies());

		command(0, 0);
		confirmTarget();
		command(1, 1);
		GameHarness.waitFor("the spell grid", () -> battle().currentValue == 3);
		// -7 is the right soft key (bit 0x2000 in keyBit), which cancels here.
		GameHarness.press(-7);
		command(1, 0);
		GameHarness.waitFor("the target cursor", () -> battle().currentValue == 5);
		GameHarness.press(-7);
		// Back in member 1's menu, cancel steps back to member 0 (findNextMember(false)).
		commandMenu(1);
		GameHarness.press(-7);
		command(0, 0);
		confirmTarget();
		command(1, 0);
		confirmTarget();
		command(2, 1);
		GameHarness.waitFor("the spell grid", () -> battle().currentValue == 3);
		GameHarness.fire();
		confirmTarget();
		useItem(3, itemSlot);
		waitForRoundEnd();

		// The cursor starts on the first place of the layout, blob 1 (cp 21). Member 0 hits it
		// for 10 + 40 % 10 and member 1 for 2, the spell's (10 + 40 % 10) doubled ends it; the
		// potion heals member 0 by 30 + 40 % 30 before blob 0 hits him for 5 + 40 % 5.
		assertEquals(0, BattleScene.enemyStats[1][23]);
		assertEquals(14, BattleScene.enemyStats[0][23]);
		assertEquals(1, game.members[2].charges[0]);
		assertEquals(1, game.inventory[itemSlot][1]);
		// Member 0's maximum HP is 35 here, so the potion's 60 stops there: 35 - 5 = 30.
		assertEquals(Math.min(35, 20 + 40) - 5, game.members[0].hp);

		int money = game.money;
		while (field.currentValue == 5 && battle().currentValue == 1) {
			fightRound();
			waitForRoundEnd();
		}
		assertEquals(26, battle().currentValue);
		// Formation 0 pays 20 money and 60 experience, split over four members at 15 each.
		assertEquals(money + 20, game.money);
		assertEquals(60 / 4, game.members[0].experience);
		readResultsAndLeave();
		// Leaving the battle restores neither HP nor charges.
		assertEquals(Math.min(35, 20 + 40) - 5, game.members[0].hp);
		assertEquals(1, game.members[2].charges[0]);
	}

	@Test
	public void d_enemyTurnsStatusesAndAFallenMember() throws Exception {
		game.members[0].hp = game.members[0].maxHp = 99;
		game.members[3].hp = 0;
		game.members[3].status = 1;
		field.addItem(2, 1);
		int cure = GameScreen.findItemSlot(2);
		int experience = game.members[3].experience;
		scriptedBattle(1, 3);
		// Formation 3: the imp caster (enemy 0, AI row 1: 40 < 64 casts skill 65) and the stinger
		// (enemy 1, poison on hit); with the dice held both pick member 0.
		// Member 3 is fallen: no menu opens for him, the turns start after member 2's command.
		fightRound();
		GameHarness.waitFor("the turns", () -> battle().currentValue >= 7);
		waitForRoundEnd();
		// Status 4 is poison, placed first in member 0's status queue.
		assertEquals(4, game.members[0].status);
		assertEquals(4, BattleScene.statusQueue[0][0]);
		// Skill 65: (10 + 40 % 10) doubled; the sting 5 + 40 % 5; poison 99 / 20 at the round's end.
		assertEquals(99 - 20 - 5 - 4, game.members[0].hp);

		useItem(0, cure);
		command(1, 0);
		confirmTarget();
		command(2, 0);
		confirmTarget();
		GameHarness.waitFor("member 0's turn", () -> battle().currentValue == 32 && BattleScene.turnIndex == 0);
		GameHarness.waitFor("member 1's turn", () -> BattleScene.turnIndex == 1);
		assertEquals(0, game.members[0].status);
		assertEquals(0, BattleScene.statusQueue[0][0]);
		// The stinger (16 HP, defence 1) still stands and stings again.
		waitForRoundEnd();
		assertEquals(4, game.members[0].status);
		// 70 - 29 = 41, where 29 is the same 20 + 5 + 4 as in the first round.
		assertEquals(70 - 29, game.members[0].hp);

		while (field.currentValue == 5 && battle().currentValue == 1) {
			fightRound();
			waitForRoundEnd();
		}
		// A fallen member gets no experience and is still fallen back on the field.
		assertEquals(experience, game.members[3].experience);
		readResultsAndLeave();
		assertEquals(1, game.members[3].status);
	}

	@Test
	public void e_defeatEndsOnTheTitle() throws Exception {
		for (int slot = 0; slot < 4; slot++) {
			game.members[slot].hp = 1;
			game.members[slot].status = 4;
		}
		// Dice 0: the first-strike roll is 2 x 2 + 0 <= 10, so the blobs strike alone (autoLose);
		// they fell members 0 and 1, poison the other two at the round's end.
		dice.held = 0;
		scriptedBattle(0, 0);
		assertTrue(BattleScene.autoLose);
		GameHarness.waitFor("the defeat page", () -> battle().currentValue == 27);
		for (int slot = 0; slot < 4; slot++) {
			assertEquals(1, game.members[slot].status & 1);
		}
		GameHarness.fire();
		GameHarness.waitFor("the title", () -> Display2.current == title && title.currentValue == 25);
		assertEquals(-2, BattleScene.getLoadState());
	}

	@Test
	public void f_winningTheFinalFightPlaysTheEnding() throws Exception {
		dice.held = 80;
		newGame();
		for (int slot = 0; slot < 4; slot++) {
			game.members[slot].vitality = 120;
			// Vitality 120 gives an attack of 60 by the rule in test g, so one round ends the
			// fight.
			game.members[slot].hitRate = 100;
		}
		scriptedBattle(5, 123);
		assertEquals(123, field.battleGroup);
		assertEquals(21, BattleScene.musicId);
		fightRound();
		// No result pages for 123: the fallen-leader scene of layout 3, then the border closes.
		GameHarness.waitFor("the ending", () -> field.currentValue == 11);
		assertTrue(game.members[0].experience > 0);
		GameHarness.press(-7);
		GameHarness.waitFor("the last banner", () -> field.currentValue == 19);
		GameHarness.press(-6);
		GameHarness.waitFor("the title", () -> Display2.current == title && title.currentValue == 25);
		// Formation 123 became the field's battleGroup; the way back to the title sets it to 0.
		assertEquals(0, field.battleGroup);
	}

	@Test
	public void m_afterAnItemTurnEachMemberIsAskedOnce() throws Exception {
		newGame();
		field.addItem(1, 1);
		int itemSlot = GameScreen.findItemSlot(1);
		// 82 >>> 1 = 41: three blobs, and each picks the last member (41 is odd); a blob's hit
		// moves its target forward (stepRecoil), where it stays until its next command.
		dice.held = 82;
		scriptedBattle(0, 0);
		assertEquals(3, aliveEnemies());
		useItem(0, itemSlot);
		for (int slot = 1; slot < 4; slot++) {
			command(slot, 0);
			confirmTarget();
		}
		waitForRoundEnd();
		assertEquals(0, game.inventory[itemSlot][1]);
		// Member 3, hit by every blob, still stands forward when the round ends.
		assertTrue(BattleScene.offsetX[3] >= 24);
		// Member 3's menu opens only once member 2 has stepped back: each is asked once, in order.
		fightRound();
		GameHarness.waitFor("the turns", () -> battle().currentValue >= 7);
	}

	// The rules beneath, on the battle's own tables (the title runs now; nothing else touches them).

	static BitmapHeader member(int slot, int level, int status) {
		// Fixed stats give the rule tests below the same numbers whatever the earlier tests left.
		BitmapHeader m = game.members[slot];
		m.level = (byte) level;
		m.status = (byte) status;
		m.hp = m.maxHp = 30;
		m.experience = 0;
		m.vitality = 20;
		m.strength = 20;
		m.agility = 5;
		m.luck = 10;
		m.intellect = 7;
		m.hitRate = 10;
		m.weapon = 0;
		m.jobId = 0;
		for (int i = 0; i < 8; i++) {
			BattleScene.statusQueue[slot][i] = 0;
		}
		BattleScene.unitStats[slot] = new int[] { 53, 0, 0, 0, 15, 0, 0, 1 };
		return m;
	}

	static int[] enemy(int evasion, int defence) {
		// Two enemies, both present, with the evasion on both and the defence on the first only.
		// Status target 4 is enemy 0, so its queue starts empty.
		BattleScene.enemyStats = new int[][] { new int[39], new int[39] };
		int[] e = BattleScene.enemyStats[0];
		e[26] = BattleScene.enemyStats[1][26] = 1;
		e[8] = BattleScene.enemyStats[1][8] = 100;
		e[10] = BattleScene.enemyStats[1][10] = evasion;
		e[11] = defence;
		BattleScene.statusQueue[4] = new byte[8];
		return e;
	}

	static int[] attack(boolean byParty, int dice) throws Exception {
		BattleTest.dice.held = dice;
		call("calculateAttack", new Class<?>[] { boolean.class, boolean.class, int.class, int.class }, byParty, !byParty, 0, 0);
		// The result is copied, since the next call writes the same array. Its entries are damage,
		// hit and critical.
		return BattleScene.actionResult.clone();
	}

	@Test
	public void g_damageAndHitRolls() throws Exception {
		member(0, 1, 0);
		int[] blob = enemy(3, 2);
		// Attack vitality / 2 = 10, roll 10 + 40 % 10, minus defence 2; hit chance 168 + 15 - 3.
		assertArrayEquals(new int[] { 8, 1, 0 }, attack(true, 80));
		// 380 >>> 1 = 190, which is above the hit chance of 180, so the attack misses and deals no
		// damage.
		assertArrayEquals(new int[] { 0, 0, 0 }, attack(true, 2 * 190));
		blob[14] = 5;
		blob[12] = 1;
		blob[25] = 1;
		blob[13] = 10;
		blob[15] = 50;
		// Roll 40 <= critical rate 50: the damage roll 5 + 40 % 5 counts twice.
		assertArrayEquals(new int[] { 10, 1, 1 }, attack(false, 80));
		// Blindness (status 8) costs 40 of the 125 hit chance: a roll of 100 misses.
		assertArrayEquals(new int[] { 5, 1, 0 }, attack(false, 200));
		blob[24] = 8;
		assertArrayEquals(new int[] { 0, 0, 0 }, attack(false, 200));
	}

	@Test
	public void h_escapeRolls() throws Exception {
		member(0, 1, 0);
		enemy(3, 0);
		BattleScene.autoBattle = false;
		BattleScene.baseIndex = 0;
		Class<?>[] slot = { int.class };
		// Agility + luck + intellect 22 against the enemies' mean evasion 3: 40 % 22 beats 40 % 3,
		// 22 % 22 loses to 22 % 3.
		dice.held = 80;
		assertEquals(true, call("canEscape", slot, 0));
		dice.held = 44;
		assertEquals(false, call("canEscape", slot, 0));
		// Evasion 0 at level 100 puts the enemies' mean at 0: it rolls 0, like a mean of 1.
		enemy(0, 0);
		dice.held = 80;
		assertEquals(true, call("canEscape", slot, 0));
		BattleScene.baseIndex = 10;
		dice.held = 80;
		assertEquals(false, call("canEscape", slot, 0));
		BattleScene.autoBattle = true;
		// baseIndex 10 fails the same roll, while autoBattle escapes whatever the roll.
		assertEquals(true, call("canEscape", slot, 0));
		BattleScene.autoBattle = false;
	}

	@Test
	public void i_statusBits() throws Exception {
		BitmapHeader m = member(0, 1, 0);
		enemy(0, 0);
		Class<?>[] types = { byte.class, int.class };
		call("applyStatus", types, (byte) 4, 0);
		call("applyStatus", types, (byte) 0x10, 0);
		call("applyStatus", types, (byte) 4, 0);
		// A new status goes to the front of the queue; one already set is not added again.
		assertEquals(0x14, m.status);
		assertArrayEquals(new byte[] { 0x10, 4, 0, 0, 0, 0, 0, 0 }, BattleScene.statusQueue[0]);
		call("removeStatus", types, (byte) 4, 0);
		assertEquals(0x10, m.status);
		assertEquals(0x10, BattleScene.statusQueue[0][0]);
		call("applyStatus", types, (byte) 1, 0);
		// Status 1 replaces all others, sets HP to 0 and leaves only itself in the queue.
		assertEquals(1, m.status);
		assertEquals(0, m.hp);
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 }, BattleScene.statusQueue[0]);
		call("applyStatus", types, (byte) 1, 4);
		// Target 4 is enemy 0, whose status is word 24.
		assertEquals(1, BattleScene.enemyStats[0][24]);
	}

	@Test
	public void j_experienceAndLevelUp() throws Exception {
		for (int slot = 0; slot < 4; slot++) {
			member(slot, 1, 0);
		}
		int[] fallen = enemy(0, 0);
		fallen[24] = 1;
		// An enemy already fallen pays out 120 experience and 50 money.
		fallen[5] = 120;
		fallen[6] = 50;
		BattleScene.growthTable = new int[4][6];
		int money = game.money;
		dice.held = 80;
		call("applyRewards", new Class<?>[0]);
		// 120 / 4 = 30 reaches cp 5's first step; the dice (40 % 8 == 0) grant every stat, HP gains
		// 20 + 40 % 5 plus (vitality 20 + 1) / 4 + 1.
		assertEquals(money + 50, game.money);
		assertEquals(30, game.members[3].experience);
		assertEquals(2, game.members[3].level);
		assertArrayEquals(new int[] { 26, 1, 1, 1, 1, 1 }, BattleScene.growthTable[0]);
		// Two pages, plus seven for each of the four members.
		assertEquals(2 + 4 * 7, BattleScene.rewardPages.length);
		assertEquals("Each gets 30 Exp", Display2.toText(BattleScene.rewardPages[0]));
		// Columns 1 to 5 raise strength, agility, intellect, vitality, luck.
		BattleScene.growthTable[0] = new int[] { 26, 1, 2, 3, 4, 5 };
		call("applyGrowth", new Class<?>[0]);
		BitmapHeader m = game.members[0];
		assertEquals(30 + 26, m.maxHp);
		// Each column adds to its stat: 20 + 1, 5 + 2, 7 + 3, 20 + 4 and 10 + 5.
		assertArrayEquals(new int[] { 21, 7, 10, 24, 15 }, new int[] { m.strength, m.agility, m.intellect, m.vitality, m.luck });
	}

	@Test
	public void k_victoryAndDefeatDetection() throws Exception {
		for (int slot = 0; slot < 4; slot++) {
			member(slot, 1, 0);
		}
		BattleScene.growthTable = new int[4][6];
		int[] foe = enemy(0, 0);
		// Slot 1 stays empty: the loader marks it fallen (status 1, not present).
		BattleScene.enemyStats[1][24] = 1;
		BattleScene.enemyStats[1][26] = 0;
		BattleScene.baseIndex = 0;
		battle().targetValue = 1;
		call("checkPhaseEnd", new Class<?>[0]);
		assertEquals(1, battle().targetValue);
		foe[24] = 1;
		call("checkPhaseEnd", new Class<?>[0]);
		// A fallen bit alone does not end the fight; the foe must also be marked absent.
		assertEquals(1, battle().targetValue);
		foe[26] = 0;
		call("checkPhaseEnd", new Class<?>[0]);
		assertEquals(26, battle().targetValue);
		BattleScene.baseIndex = 123;
		call("checkPhaseEnd", new Class<?>[0]);
		// Group 123 ends in state 28 instead of the victory page.
		assertEquals(28, battle().targetValue);
		foe[24] = 0;
		foe[26] = 1;
		for (int slot = 0; slot < 4; slot++) {
			game.members[slot].status = 1;
		}
		call("checkPhaseEnd", new Class<?>[0]);
		// With every member fallen the result is the defeat page 27, even though the foe is back.
		assertEquals(27, battle().targetValue);
	}

	@Test
	public void l_turnOrderAndASilencedCaster() throws Exception {
		BitmapHeader m = member(0, 1, 0x40);
		enemy(0, 0);
		dice.held = -1;
		BattleScene.turnOrder = new int[6];
		// With the dice free the order may vary, but it is always a permutation of the six slots.
		call("shuffleOrder", new Class<?>[0]);
		int[] order = BattleScene.turnOrder.clone();
		java.util.Arrays.sort(order);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5 }, order);
		// Member 0 chose spell 33, then fell silent: no charge is spent, and state 37 waits like
		// state 19 before the next actor (42).
		BattleScene.turnOrder = new int[] { 0, 1, 2, 3, 4, 5 };
		BattleScene.turnIndex = 0;
		BattleScene.slotStates[0] = new int[] { 1, 0, 33 };
		m.charges[0] = 2;
		call("performAction", new Class<?>[0]);
		assertEquals(-1, BattleScene.cooldown);
		assertEquals(2, m.charges[0]);
		battle().currentValue = battle().targetValue = 37;
		BattleScene.delayTicks = 0;
		int ticks = 0;
		while (battle().targetValue == 37) {
			battle().getScreenId();
			ticks++;
		}
		assertEquals(42, battle().targetValue);
		// 22 calls to getScreenId pass before the state moves on to 42.
		assertEquals(22, ticks);
	}

	@Test
	public void l_wideEnemyNamesKeepToTheFourRows() throws Exception {
		Field names = BattleScene.class.getDeclaredField("labelTexts");
		names.setAccessible(true);
		byte[][] labels = (byte[][]) names.get(null);
		BattleScene.enemyStats = new int[3][39];
		for (int q = 0; q < 3; q++) {
			BattleScene.enemyStats[q][0] = BattleScene.enemyStats[q][37] = q;
			labels[q] = Display2.encodeText(q < 2 ? "A name far wider than half the screen" : "Bat");
		}
		// Fresh rows, as createPanels gives them. A wide name with no zero byte to split at takes
		// its row and one beneath for the count; the third group finds no row left.
		BattleScene.enemyMenu.itemTexts = new byte[4][];
		BattleScene.enemyMenu.rightTexts = new byte[4][];
		call("fillTeamRows", new Class<?>[0]);
		assertEquals("", Display2.toText(BattleScene.enemyMenu.itemTexts[1]));
		assertEquals("", Display2.toText(BattleScene.enemyMenu.itemTexts[3]));
		assertEquals("1", Display2.toText(BattleScene.enemyMenu.rightTexts[3]));
	}
}

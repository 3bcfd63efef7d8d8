/*
 * Plays a new game through the title's party setup. It moves the first member one step down the
 * class list, enters a one-letter name, starts with key 0 and checks the leader's class, name,
 * money and maximum HP, which must equal the record readUnitRecord gives for that class. It then
 * steps through the opening text until the field screen takes over and checks that the field's
 * sprite cache has been filled.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void aChosenClassAndTypedNameStartTheFieldWithTheirStats() throws Exception {
		GameHarness.start();
		MainScreen title = (MainScreen) Display2.screens[1];
		GameHarness.waitFor("the title menu", () -> title.currentValue == 25);
		TitleTest.choose(2);
		GameHarness.waitFor("the party grid", () -> title.currentValue == 6);
		GameHarness.fire();
		GameHarness.waitFor("the class list", () -> title.currentValue == 11);
		GameHarness.direction(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.waitFor("the party grid", () -> title.currentValue == 6);
		GameHarness.direction(Canvas.RIGHT);
		GameHarness.fire();
		GameHarness.waitFor("the name entry", () -> title.currentValue == 12);
		// In the name entry, down then fire gives the one-letter name "B" that is checked below.
		GameHarness.direction(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.waitFor("the party grid", () -> title.currentValue == 6);
		GameHarness.press(Canvas.KEY_NUM0);
		GameHarness.waitFor("the opening text", () -> title.currentValue >= 7);
		BitmapHeader leader = GameScreen.gameState.members[0];
		assertEquals(1, leader.jobId);
		assertEquals("B", Display2.toText(leader.name));
		assertEquals(GameScreen.readUnitRecord(1).maxHp, leader.maxHp);
		assertTrue(leader.maxHp > 0);
		assertEquals(400, GameScreen.gameState.money);
		// The loop presses -6 until the title is no longer current, so it does not depend on how
		// many pages the opening text has.
		while (Display2.current == title) {
			GameHarness.press(-6);
		}
		assertSame(Display2.screens[2], Display2.current);
		assertNotNull(GameScreen.spriteCache[4]);
	}
}

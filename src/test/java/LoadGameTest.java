/*
 * Writes a money value into save slot 1 from a preset, makes the title reload so the new record is
 * listed, then loads that slot through the title's slot list. The test checks that the field
 * starts with the saved money and that slot 1 is remembered as the current one. Both helpers rely
 * on GameHarness.start having brought up the headless host.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LoadGameTest {

	/** Saves a preset into the slot's record, then has the title load again, saves included. */
	static MainScreen titleWithSave(int slot, int money) throws Exception {
		GameHarness.start();
		MainScreen title = (MainScreen) Display2.screens[1];
		GameHarness.waitFor("the title menu", () -> title.currentValue == 25);
		GameScreen.pendingResource = 1;
		SaveData save = GameScreen.loadGameState(0);
		save.money = money;
		GameScreen.saveGameState(save, slot);
		// Setting targetValue to 0 sends the title back through its loading so it reads the new
		// record; the three frames let that begin, otherwise the next wait could pass at once on
		// the old menu.
		title.targetValue = 0;
		GameHarness.frames(3);
		GameHarness.waitFor("the title menu", () -> title.currentValue == 25);
		return title;
	}

	static void confirmAndEnterTheField(MainScreen title) throws Exception {
		GameHarness.waitFor("the party view", () -> title.currentValue == 17);
		// Up then fire takes the upper answer of the party view's question; MenuTest continues a
		// suspend with the same pair.
		GameHarness.direction(Canvas.UP);
		GameHarness.fire();
		GameHarness.waitFor("the field", () -> Display2.current == Display2.screens[2]);
	}

	@Test
	public void aSlotLoadsItsPartyIntoTheField() throws Exception {
		MainScreen title = titleWithSave(1, 777);
		TitleTest.choose(1);
		GameHarness.waitFor("the slot list", () -> title.currentValue == 14);
		assertEquals(1, title.activeIndex);
		GameHarness.fire();
		confirmAndEnterTheField(title);
		assertEquals(777, GameScreen.gameState.money);
		assertEquals(1, GameScreen.currentSaveSlot);
	}
}

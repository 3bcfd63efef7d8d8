/*
 * Turns the special saves on, opens their list from title entry 6 and fires on the first to go
 * straight into the field. It then reads preset 0 with loadGameState(0) and checks that the
 * field's money and fourth member's class match it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpecialSaveTest {

	@Test
	public void aSpecialSaveLoadsItsPresetIntoTheField() throws Exception {
		GameHarness.start();
		Display2.specialSavesEnabled = true;
		MainScreen title = (MainScreen) Display2.screens[1];
		GameHarness.waitFor("the title menu", () -> title.currentValue == 25);
		TitleTest.choose(6);
		GameHarness.waitFor("the special saves", () -> title.currentValue == 31);
		GameHarness.fire();
		GameHarness.waitFor("the field", () -> Display2.current == Display2.screens[2]);
		GameScreen.pendingResource = 0;
		SaveData preset = GameScreen.loadGameState(0);
		assertEquals(preset.money, GameScreen.gameState.money);
		assertEquals(preset.members[3].jobId, GameScreen.gameState.members[3].jobId);
	}
}

/*
 * Checks that a suspend save in record 3 holding 4321 gold continues from the title and that the
 * record is then deleted.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {

	@Test
	public void theSuspendSaveContinuesOnceAndIsCleared() throws Exception {
		MainScreen title = LoadGameTest.titleWithSave(3, 4321);
		assertEquals(0, MainScreen.mainMenu.itemColors[0]);
		TitleTest.choose(0);
		LoadGameTest.confirmAndEnterTheField(title);
		assertEquals(4321, GameScreen.gameState.money);
		assertNull(Display2.openRecord(3));
	}
}

/*
 * Chooses title entry 5 and waits for state 30. It then moves up, fires and waits until Display2
 * reports that it is no longer running.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		GameHarness.start();
		MainScreen title = (MainScreen) Display2.screens[1];
		GameHarness.waitFor("the title menu", () -> title.currentValue == 25);
		TitleTest.choose(5);
		GameHarness.waitFor("the question", () -> title.currentValue == 30);
		GameHarness.direction(Canvas.UP);
		Display2.instance.keyPressed(Display2.instance.getKeyCode(Canvas.FIRE));
		GameHarness.waitFor("the end", () -> !Display2.running);
	}
}

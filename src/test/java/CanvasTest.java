/*
 * Starts the game once and drives it through GameHarness: the tests press keys, pause and resume
 * the MIDlet, and call the text, record and resource helpers of Display2 directly. All tests share
 * one running game, so each key test moves the title menu back to where it found it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas as the game uses it: keys, text banks, records and resources. */
public class CanvasTest {

	/**
	 * Shared title screen, set once the game has started.
	 */
	static MainScreen title;

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		title = (MainScreen) Display2.screens[1];
		// The tests run only after the title screen is current and its value has reached 25.
		GameHarness.waitFor("the title menu", () -> Display2.current == title && title.currentValue == 25);
	}

	@Test
	public void keysMoveTheTitleMenuOncePerPress() throws Exception {
		int selected = MainScreen.mainMenu.selected;
		// One Down press has to move the selection by exactly one.
		GameHarness.direction(Canvas.DOWN);
		assertEquals(selected + 1, MainScreen.mainMenu.selected);
		// Up is held across several frames before it is released.
		Display2.instance.keyPressed(Display2.instance.getKeyCode(Canvas.UP));
		GameHarness.frames(3);
		assertTrue(Display2.isHeld(0x20000, 0x20000));
		// Within two frames of the release, the held check turns false, and a single step up shows
		// the long hold did not repeat.
		Display2.instance.keyReleased(Display2.instance.getKeyCode(Canvas.UP));
		GameHarness.frames(2);
		assertFalse(Display2.isHeld(0x20000, 0x20000));
		assertEquals(selected, MainScreen.mainMenu.selected);
	}

	@Test
	public void theGameAnswersKeysAgainAfterAPause() throws Exception {
		FinalFantasy midlet = (FinalFantasy) Display2.midlet;
		for (int pause = 0; pause < 2; pause++) {
			// Minimise, then restore: the MIDlet starts again and MicroEmulator's event thread
			// sends the canvas a showNotify, then a hideNotify, while it stays current.
			midlet.pauseApp();
			// This also holds on the second pass, so startApp has brought the depth back down.
			assertEquals(1, Display2.pauseDepth);
			midlet.startApp();
			// Gives the event thread time to send its show and hide notifications before keys are
			// tested.
			Thread.sleep(500);
			int selected = MainScreen.mainMenu.selected;
			GameHarness.direction(Canvas.DOWN);
			assertEquals(selected + 1, MainScreen.mainMenu.selected);
			// Puts the selection back for the next pass.
			GameHarness.direction(Canvas.UP);
		}
	}

	@Test
	public void textBanksLoadAndUnloadWithTheirArguments() {
		// Text 346 exists only while bank 2 is open.
		assertEquals(0, Display2.getText(346).length);
		Display2.openTextBank(2);
		assertTrue(Display2.getText(346).length > 0);
		Display2.closeTextBank(2);
		assertEquals(0, Display2.getText(346).length);

		// Argument slot 1 is spliced into message 2 at its start.
		Display2.setArg(1, "Ann");
		assertTrue(Display2.toText(Display2.getMessage(2)).startsWith("Ann"));
	}

	@Test
	public void markupAndWidthBreakLines() {
		byte[] twoLines = Display2.encodeText("first%nsecond");
		assertEquals(2, Display2.countLines(twoLines, 1000));
		// One past entry 3 of the wrapped positions is where the second line's text starts.
		assertEquals("second", Display2.toText(twoLines).substring(Display2.wrapLines(twoLines, 1000)[3] + 1));
		byte[] words = Display2.encodeText("one two one two");
		// The width of "one two" is enough for half of "one two one two", so it wraps into two
		// lines.
		int width = Display2.textWidth(Display2.encodeText("one two"));
		assertEquals(2, Display2.countLines(words, width));
	}

	@Test
	public void optionsSurviveInTheirRecord() {
		// Record 2 starts out empty. The value 1 must come back from the record after it was
		// overwritten in memory.
		assertNull(Display2.openRecord(2));
		GameScreen.menuChoices[0] = 1;
		GameScreen.saveOptions();
		GameScreen.menuChoices[0] = 0;
		GameScreen.loadOptions();
		assertEquals(1, GameScreen.menuChoices[0]);
	}

	@Test
	public void packsReadFromTheJar() {
		assertNotNull(GameScreen.itemRecords);
		assertNotNull(MainScreen.titleBanner);
		// A missing pack gives null rather than an exception.
		assertNull(Display2.openResource("no-such-pack0"));
		// A pack's length table that ends early is an error, which seekResource and readChunk report.
		assertThrows(EOFException.class, () -> ByteUtils.readStreamInt(new ByteArrayInputStream(new byte[3])));
	}
}

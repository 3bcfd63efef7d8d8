/*
 * Brings up the title once in @BeforeClass and tests the jobs it does besides starting play.
 * choose is also called by the other test classes. It moves the main menu's selection up or down
 * with direction keys until it reaches the wanted entry, then fires. Each test that opens a page
 * backs out to state 25, so the next test can choose again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The title's own jobs: loading, options, help pages, saves in records. */
public class TitleTest {

	static MainScreen title;

	@BeforeClass
	public static void startGame() throws Exception {
		GameHarness.start();
		title = (MainScreen) Display2.screens[1];
		GameHarness.waitFor("the title menu", () -> title.currentValue == 25);
	}

	static void choose(int entry) throws Exception {
		while (MainScreen.mainMenu.selected > entry) {
			GameHarness.direction(Canvas.UP);
		}
		while (MainScreen.mainMenu.selected < entry) {
			GameHarness.direction(Canvas.DOWN);
		}
		GameHarness.fire();
	}

	@Test
	public void loadingReadsThePacksAndEndsOnTheMenu() {
		assertNotNull(MainScreen.titleBanner);
		assertNotNull(GameScreen.itemRecords);
		assertNotNull(GameScreen.arrowSprite);
		assertEquals(4, MainScreen.savedGames.length);
		assertTrue(MainScreen.mainMenu.selected >= 2);
	}

	@Test
	public void optionsChangeAndComeBackFromTheirRecord() throws Exception {
		choose(3);
		GameHarness.waitFor("options", () -> title.currentValue == 29);
		int vibration = GameScreen.menuChoices[4];
		// Four downs reach the vibration row, menuChoices[4]; right flips it between 0 and 1.
		for (int row = 0; row < 4; row++) {
			GameHarness.direction(Canvas.DOWN);
		}
		GameHarness.direction(Canvas.RIGHT);
		assertEquals(1 - vibration, GameScreen.menuChoices[4]);
		GameHarness.press(-7);
		GameHarness.waitFor("the menu", () -> title.currentValue == 25);
		// The value is reset in memory before loadOptions, so the flipped value can only come from
		// the record written when the options closed.
		GameScreen.menuChoices[4] = vibration;
		GameScreen.loadOptions();
		assertEquals(1 - vibration, GameScreen.menuChoices[4]);
	}

	@Test
	public void helpPagesOpenAndScroll() throws Exception {
		choose(4);
		GameHarness.waitFor("the help list", () -> title.currentValue == 27);
		for (int topic = 0; topic < 7; topic++) {
			GameHarness.direction(Canvas.DOWN);
		}
		GameHarness.fire();
		GameHarness.waitFor("a help page", () -> title.currentValue == 28);
		int scroll = GameScreen.helpScroll;
		// The key is held down for ten frames instead of pressed once, so the page scrolls; the
		// scroll value falls as the page moves down.
		Display2.instance.keyPressed(Display2.instance.getKeyCode(Canvas.DOWN));
		GameHarness.frames(10);
		Display2.instance.keyReleased(Display2.instance.getKeyCode(Canvas.DOWN));
		assertTrue(GameScreen.helpScroll < scroll);
		GameHarness.press(-7);
		GameHarness.press(-7);
		GameHarness.waitFor("the menu", () -> title.currentValue == 25);
	}

	@Test
	public void aSaveComesBackFromItsRecord() {
		GameScreen.pendingResource = 2;
		SaveData preset = GameScreen.loadGameState(0);
		preset.money = 1234;
		GameScreen.saveGameState(preset, 1);
		// Clearing slot 1's cache flag makes loadGameState(1) read the record back instead of
		// handing over the state just saved.
		GameScreen.saveCacheValid[1] = false;
		SaveData loaded = GameScreen.loadGameState(1);
		assertEquals(1234, loaded.money);
		assertEquals(preset.members[2].jobId, loaded.members[2].jobId);
		assertEquals(preset.members[0].maxHp, loaded.members[0].maxHp);
		assertArrayEquals(preset.position, loaded.position);
	}
}

import javax.microedition.lcdui.Canvas;

/** Starts the MIDlet in MicroEmulator's headless host, in this JVM, and drives its canvas. */
final class GameHarness {

	/**
	 * Only the first caller launches the host, because gameScreen stays set afterwards. The lock
	 * keeps two test classes from launching it together. Every caller still waits for the first
	 * screen.
	 */
	static synchronized void start() throws Exception {
		if (FinalFantasy.gameScreen == null) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
					"--device", "org/microemu/device/large/device.xml", "FinalFantasy" });
		}
		waitFor("the first screen", () -> FinalFantasy.gameScreen != null && Display2.current != null);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// A condition that never holds fails after 60 seconds, naming what was awaited, so a test
		// cannot hang.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	static void frames(int count) throws Exception {
		// The target is fixed before waiting, so the count starts from now and not from when the
		// condition is first checked.
		int target = Display2.frameCount + count;
		waitFor(count + " frames", () -> Display2.frameCount >= target);
	}

	/** Presses and releases a key as the phone does, a few frames apart. */
	static void press(int keyCode) throws Exception {
		Display2.instance.keyPressed(keyCode);
		frames(1);
		Display2.instance.keyReleased(keyCode);
		// The two frames after the release let the game take up the release before the next key.
		frames(2);
	}

	/** From the title menu: a new game with the default party, through the opening text. */
	static void newGame() throws Exception {
		MainScreen title = (MainScreen) Display2.screens[1];
		waitFor("the title menu", () -> title.currentValue == 25);
		TitleTest.choose(2);
		waitFor("the party", () -> title.currentValue == 6);
		press(Canvas.KEY_NUM0);
		waitFor("the opening text", () -> title.currentValue == 9);
		press(-7);
	}

	/** Waits until the field takes input again: no script, scene, entry or dialog running. */
	static void idle() throws Exception {
		ShopScreen field = (ShopScreen) Display2.screens[2];
		// Each part must hold in the same check, so a dialog that opens between checks restarts
		// the wait.
		waitFor("the field at rest", () -> Display2.current == field && field.currentValue == 2
				&& field.targetValue == 2 && field.scriptCode == null && field.eventState == 0 && field.busyState == 0
				&& field.inputLocked && field.sceneState == 0 && field.talkTarget == -1);
		frames(2);
	}

	static void fire() throws Exception {
		press(Display2.instance.getKeyCode(Canvas.FIRE));
	}

	static void direction(int gameAction) throws Exception {
		press(Display2.instance.getKeyCode(gameAction));
	}
}

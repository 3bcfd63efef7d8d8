/*
 * MIDlet entry point. The first startApp creates the single Display2 screen, shows it and runs it
 * on a new thread; later calls only show it again. pauseApp and destroyApp forward to Display2's
 * static pause and destroy once a screen exists, and pause only while pauseDepth is not positive.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class FinalFantasy extends MIDlet {

	public static Display2 gameScreen = null;
	public static Display display = null;

	public final void startApp() {
		if (gameScreen == null) {
			FinalFantasy.display = Display.getDisplay(this);
			gameScreen = new Display2(this, FinalFantasy.display);
			FinalFantasy.display.setCurrent(gameScreen);

			new Thread(gameScreen).start();
		} else {
			FinalFantasy.display = Display.getDisplay(this);
			FinalFantasy.display.setCurrent(gameScreen);
		}
	}

	public final void pauseApp() {
		if (Display2.pauseDepth <= 0 && gameScreen != null) {
			Display2.pause();
		}
	}

	public final void destroyApp(boolean unconditional) {
		if (gameScreen != null) {
			Display2.destroy();
		}
	}
}

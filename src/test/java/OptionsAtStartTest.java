import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class OptionsAtStartTest {

	@Test
	public void theSavedOptionsTakeEffectWhenTheGameStartsAgain() throws Exception {
		GameHarness.start();
		MainScreen title = (MainScreen) Display2.screens[1];
		GameHarness.waitFor("the title menu", () -> title.currentValue == 25);
		// Index 4 is the vibration row, the one TitleTest reaches with four downs.
		GameScreen.menuChoices[4] = 1;
		GameScreen.saveOptions();
		Display2.destroy();
		// The loop's last call, notifyDestroyed, hands the host to its launcher.
		GameHarness.waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != Display2.midlet);

		// The next start, in the same host and records, from the values a new process begins with.
		GameScreen.menuChoices[4] = 0;
		// A new process would start from these values, but the statics survive in this JVM, so
		// they are reset by hand.
		GameScreen.musicOn = GameScreen.effectsOn = false;
		Display2.setAudio(false, false, false);
		Display2.setVibration(false);
		// Clearing these makes the wait below see only the new start's screens, not the old
		// instance's.
		FinalFantasy.gameScreen = null;
		Display2.current = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		GameHarness.start();
		GameHarness.waitFor("the title menu", () -> Display2.current instanceof MainScreen
				&& ((MainScreen) Display2.current).currentValue == 25);

		// Vibration On from the record; the sound row is not read back, so its default "All" holds.
		assertEquals(1, GameScreen.menuChoices[4]);
		assertTrue(GameScreen.musicOn && GameScreen.effectsOn);
		Device device = DeviceFactory.getDevice();
		int[] vibrations = { 0 };
		// The proxy counts vibrate calls and passes every call on to the real device. The real
		// device is put back right after.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
				(proxy, method, args) -> {
					vibrations[0] += method.getName().equals("vibrate") ? 1 : 0;
					return method.invoke(device, args);
				}));
		// Exactly one call shows that the option read from the record switched vibration on.
		Display2.vibrate(66);
		DeviceFactory.setDevice(device);
		assertEquals(1, vibrations[0]);
	}
}

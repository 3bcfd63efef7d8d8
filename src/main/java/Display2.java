/*
 * Runs the game on its own thread: run() loads options, text bank 0 and the two screens, then
 * repeats step() at frameRate frames a second until running is cleared. Each step snapshots the
 * keys gathered from the UI thread's key events, lets the current screen update and perhaps
 * switch, and draws the whole frame into frameImage, which paint() only copies to the canvas.
 * While a GameThread loader exists it draws the loading screen through tick() and step draws
 * nothing. The same static state also serves record slots, cached WAV players and text banks with
 * {N} arguments, wrapping and anchored drawing. Everything is static, so the constructor must run
 * first: it sets instance and creates the buffers that step and tick draw into.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: runs the main loop over the top-level screens (1 MainScreen, 2 ShopScreen),
 * owns the off-screen buffer, keys, text banks, records, sounds and vibration.
 */
public final class Display2 extends Canvas implements Runnable {

	/**
	 * Set by the constructor; beginLoading and tick reach the canvas through it.
	 */
	static Display2 instance;
	static MIDlet midlet;
	static Display display;
	/**
	 * run fills indices 1 and 2; a screen's getScreenId answer indexes this array.
	 */
	static GameScreen[] screens = new GameScreen[3];
	static GameScreen current;
	static boolean running;
	static GameThread loader;

	public static int screenWidth;
	public static int screenHeight;
	public static Image backImage;
	public static Graphics backGraphics;
	public static Image mapImage;
	public static Graphics mapGraphics;
	/** What the canvas shows; backImage is the screens' own cached background. */
	static Image frameImage;
	static Graphics frameGraphics;

	public static int frameCount;
	/**
	 * Frames per second the run loop aims for; 1000 / frameRate is the time budget of one frame in
	 * milliseconds.
	 */
	public static int frameRate = 30;
	/**
	 * Flips between 0 and 1 every 8 frames, a shared blink phase for drawing.
	 */
	public static int frame;
	public static int tick;
	public static int scrollStep = 4;
	public static int pauseDepth;
	public static int mode;
	public static boolean specialSavesEnabled;

	// Keys: bit n is KEY_NUMn, then '*', '#', left soft, right soft, fire, left, right, up, down.
	static long keysHeld;
	/**
	 * What the screens read this frame: a copy of keysPending taken at the start of step, so a
	 * press seen by one screen is seen for the whole frame.
	 */
	static long keysPressed;
	/**
	 * Filled by key events between frames; keyRepeated adds here too, so a held key can count as
	 * pressed again.
	 */
	static long keysPending;

	public Display2(MIDlet midlet, Display display) {
		instance = this;
		Display2.midlet = midlet;
		Display2.display = display;
		// Full-screen mode comes before getWidth and getHeight so the buffers get the full-screen
		// size; only the exact value "true" turns special saves on.
		setFullScreenMode(true);
		specialSavesEnabled = "true".equals(midlet.getAppProperty("Special-Saves"));
		createBuffers(getWidth(), getHeight());
	}

	/**
	 * All three buffers always share the screen size, and screenWidth/screenHeight always describe
	 * them.
	 */
	static void createBuffers(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		backImage = Image.createImage(width, height);
		backGraphics = backImage.getGraphics();
		frameImage = Image.createImage(width, height);
		frameGraphics = frameImage.getGraphics();
		mapImage = Image.createImage(width, height);
		mapGraphics = mapImage.getGraphics();
	}

	/**
	 * The new images start empty, so the redraw flag is raised only when the size really changes.
	 */
	protected void sizeChanged(int width, int height) {
		if (width != screenWidth || height != screenHeight) {
			createBuffers(width, height);
			GameScreen.dirtyFlag = true;
		}
	}

	public void run() {
		GameScreen.initSpriteCache();
		GameScreen.loadOptions();
		// The loaded options take effect as the option screen applies them.
		int sound = GameScreen.menuItemIds[3][1 + GameScreen.menuChoices[3] * 2];
		// The sound option's chosen entry decides both kinds: 299 turns music and effects on, 297
		// music only, 298 effects only, anything else neither.
		GameScreen.musicOn = sound == 299 || sound == 297;
		GameScreen.effectsOn = sound == 299 || sound == 298;
		setAudio(GameScreen.musicOn, GameScreen.effectsOn, false);
		setVibration(GameScreen.menuChoices[4] == 1);
		openTextBank(0);
		GameScreen.initYesNoMenu();
		screens[1] = new MainScreen();
		screens[2] = new ShopScreen();
		current = screens[1];
		running = true;

		while (running) {
			// Pacing example at 30 fps: a 20 ms step leaves 33 - 20 = 13 ms of sleep; a step over
			// budget still sleeps 1 ms so other threads get to run.
			long start = System.currentTimeMillis();
			// While paused the loop still sleeps each frame but neither updates nor paints.
			if (pauseDepth <= 0) {
				step();
				repaint();
				serviceRepaints();
			}
			long wait = 1000 / frameRate - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}

		// Reached after destroy or requestExit clears running; the MIDlet is told it has ended
		// only after sounds stop.
		stopAllSounds();
		midlet.notifyDestroyed();
	}

	/** One frame: input, the screen's update, a switch when it asks for one, then the paint. */
	static void step() {
		// Events arriving during this frame go to the emptied keysPending and show up next frame.
		keysPressed = keysPending;
		keysPending = 0;

		// A negative id means stay; otherwise the outgoing screen gets its onEnter call and any
		// loader is stopped before current changes.
		int next = current.getScreenId();
		current.syncValue();
		if (next >= 0) {
			current.onEnter();
			endLoading();
			current = screens[next];
			// Play time runs on the field only.
			current.setRunning(next == 2);
		}

		// frameCount 0-7 gives frame 0, 8-15 frame 1, and so on.
		frameCount++;
		frame = (frameCount >> 3) & 1;

		// During loading the loader thread owns frameGraphics through tick, so step draws nothing;
		// messages and play time still advance.
		if (loader == null) {
			current.paint(frameGraphics);
			// The screen's paint may leave a clip, which would cut off the soft-key hints and
			// message drawn over it.
			frameGraphics.setClip(0, 0, screenWidth, screenHeight);
			GameScreen.drawSoftKeyHints(frameGraphics);
			GameScreen.drawMessage(frameGraphics);
		}
		GameScreen.tickMessage();
		current.updatePlayTime();
	}

	/**
	 * All drawing happened in step; the canvas only copies the finished frame.
	 */
	protected void paint(Graphics g) {
		g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void showNotify() {
		// Any number of nested pauses are cleared at once when the canvas is shown.
		pauseDepth = 0;
	}

	protected void hideNotify() {
		// MicroEmulator sends a hideNotify after the showNotify of a setCurrent that shows this
		// canvas again: only a canvas no longer shown pauses.
		if (pauseDepth <= 0 && !isShown()) {
			pause();
		}
	}

	/**
	 * Each call deepens the pause; run skips steps until showNotify resets the depth.
	 */
	public static void pause() {
		pauseDepth++;
		GameScreen.stopSounds(0);
		GameScreen.stopSounds(1);
		// Held keys are cleared too, since release events may not arrive while the canvas is
		// hidden.
		resetInput(true);
	}

	/**
	 * Stops the loop and the loader at once; run finishes the exit after its current frame.
	 */
	public static void destroy() {
		running = false;
		endLoading();
		stopAllSounds();
	}

	/**
	 * Only clears running; the code argument plays no part.
	 */
	public static void requestExit(int code) {
		running = false;
	}

	public static boolean hasExtraEntry() {
		return midlet.getAppProperty("Extra-Entry-URL") != null;
	}

	public static void openExtraEntry() {
		try {
			midlet.platformRequest(midlet.getAppProperty("Extra-Entry-URL"));
		} catch (Exception e) {
		}
	}

	public static void setMode(int newMode) {
		mode = newMode;
	}

	// =========================================================================
	//  Loading
	// =========================================================================

	public static void beginLoading() {
		// At most one loader exists at a time; a second call while loading does nothing.
		if (loader == null) {
			loader = new GameThread(instance);
			new Thread(loader).start();
		}
	}

	public static void endLoading() {
		if (loader != null) {
			// The loader is stopped before the field is cleared, so step resumes drawing only once
			// it is told to stop.
			loader.stop();
			loader = null;
		}
	}

	/** Called by GameThread every 250 ms while loading: animates the loading screen. */
	public static void tick() {
		// Runs on the loader thread and draws straight into the frame buffer, then asks the canvas
		// to show it.
		tick++;
		GameScreen.drawLoadingScreen(frameGraphics);
		instance.repaint();
	}

	// =========================================================================
	//  Keys
	// =========================================================================

	static long keyBit(Canvas canvas, int keyCode) {
		// Digits are matched before game actions, so a digit key always yields its digit bit even
		// where the device also maps it to a direction.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1L << (keyCode - KEY_NUM0);
		}
		switch (keyCode) {
			// Bits 10-13: '*', '#', then key codes -6 and -7 for the left and right soft keys.
			case KEY_STAR: return 0x400;
			case KEY_POUND: return 0x800;
			case -6: return 0x1000;
			case -7: return 0x2000;
		}
		int action = 0;
		// getGameAction throws for codes with no meaning; action then stays 0 and the key yields
		// no bit.
		try {
			action = canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
			case FIRE: return 0x4000;
			case LEFT: return 0x8000;
			case RIGHT: return 0x10000;
			case UP: return 0x20000;
			case DOWN: return 0x40000;
		}
		return 0;
	}

	/**
	 * A press marks the key both pending for the next frame and held until release.
	 */
	protected void keyPressed(int keyCode) {
		long bit = keyBit(this, keyCode);
		keysPending |= bit;
		keysHeld |= bit;
	}

	protected void keyRepeated(int keyCode) {
		keysPending |= keyBit(this, keyCode);
	}

	/**
	 * Release clears only the held bit; a press not yet read by step still counts as pressed.
	 */
	protected void keyReleased(int keyCode) {
		keysHeld &= ~keyBit(this, keyCode);
	}

	/** The second mask is the keypad turned by 90 degrees, used while the screen is landscape. */
	static long pick(long mask, long rotatedMask) {
		return screenWidth > screenHeight ? rotatedMask : mask;
	}

	public static boolean isKeyPressed(long mask, long rotatedMask) {
		return (keysPressed & pick(mask, rotatedMask)) != 0;
	}

	public static boolean isHeld(long mask, long rotatedMask) {
		return (keysHeld & pick(mask, rotatedMask)) != 0;
	}

	public static boolean isAnyKeyDown() {
		return keysHeld != 0;
	}

	/**
	 * With false, keys still down stay held, so isHeld keeps answering true until release.
	 */
	public static void resetInput(boolean releaseHeld) {
		keysPressed = 0;
		keysPending = 0;
		if (releaseHeld) {
			keysHeld = 0;
		}
	}

	// =========================================================================
	//  Resources and records
	// =========================================================================

	public static InputStream openResource(String name) {
		// Resource names are taken from the JAR root.
		return Display2.class.getResourceAsStream("/" + name);
	}

	/**
	 * Opens or creates the "save" store and pads it to five empty records, so setRecord and
	 * getRecord on ids 1-5 never meet a missing record.
	 */
	static RecordStore openStore() throws Exception {
		RecordStore store = RecordStore.openRecordStore("save", true);
		// Records 1-5 hold slots 0-4; an empty record stands for an absent slot.
		while (store.getNumRecords() < 5) {
			store.addRecord(new byte[0], 0, 0);
		}
		return store;
	}

	public static ByteArrayInputStream openRecord(int slot) {
		try {
			RecordStore store = openStore();
			// Record ids start at 1, so slot 0 lives in record 1.
			byte[] data = store.getRecord(slot + 1);
			store.closeRecordStore();
			// An empty record and any failure both read as an absent slot (null).
			return data == null || data.length == 0 ? null : new ByteArrayInputStream(data);
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeRecord(int slot, ByteArrayOutputStream data) {
		try {
			RecordStore store = openStore();
			// A null stream writes an empty record, which openRecord then reports as absent.
			byte[] bytes = data == null ? new byte[0] : data.toByteArray();
			store.setRecord(slot + 1, bytes, 0, bytes.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// =========================================================================
	//  Sound and vibration
	// =========================================================================

	static Hashtable players = new Hashtable();
	static boolean musicOn = true;
	static boolean effectsOn = true;
	static boolean vibrationOn;

	/**
	 * Each code is loaded once and kept; a missing file leaves nothing cached, and playSound for
	 * that code then does nothing.
	 */
	public static void prepareSound(int code) {
		if (players.get(new Integer(code)) != null) {
			return;
		}
		try {
			InputStream in = openResource("snd/" + code + ".wav");
			if (in != null) {
				Player player = Manager.createPlayer(in, "audio/x-wav");
				// Realizing and prefetching here lets a later start play without loading first.
				player.realize();
				player.prefetch();
				players.put(new Integer(code), player);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Example: code 32769 plays only while musicOn, code 5 only while effectsOn; an uncached code
	 * is ignored.
	 */
	public static void playSound(int code, int loops) {
		Player player = (Player) players.get(new Integer(code));
		// Music codes start at 32768; each kind plays only while setAudio has it on.
		if (player == null || !(code >= 32768 ? musicOn : effectsOn)) {
			return;
		}
		try {
			// Stopping and rewinding first makes a sound already playing restart from its
			// beginning.
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
		}
	}

	public static boolean isSoundPlaying(int code) {
		Player player = (Player) players.get(new Integer(code));
		return player != null && player.getState() == Player.STARTED;
	}

	public static void stopSound(int code) {
		Player player = (Player) players.get(new Integer(code));
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
		}
	}

	public static void stopAllSounds() {
		// Stops every cached player, not only the one playing.
		for (java.util.Enumeration e = players.keys(); e.hasMoreElements();) {
			stopSound(((Integer) e.nextElement()).intValue());
		}
	}

	public static void setAudio(boolean music, boolean effects, boolean unused) {
		musicOn = music;
		effectsOn = effects;
	}

	public static void playMusic(int index) {
		GameScreen.playSound(0, index);
	}

	public static void setVibration(boolean enabled) {
		vibrationOn = enabled;
	}

	/**
	 * Does nothing until setVibration has enabled it or before a Display is set.
	 */
	public static void vibrate(int millis) {
		if (vibrationOn && display != null) {
			display.vibrate(millis);
		}
	}

	// =========================================================================
	//  Text: banks, formatting, encoding
	// =========================================================================

	// One language ships (text/0); both values of the language option select it.
	public static int[] localeIds = { 0, 0 };
	/**
	 * Encoded once as the single language name for the language option.
	 */
	public static byte[][] localeNames = { encodeText("English") };
	static int locale;
	/**
	 * Fixed capacities: text ids below 1200, message ids below 9, key-label ids below 32; args
	 * holds format slots 0-10.
	 */
	static byte[][] texts = new byte[1200][];
	static byte[][] messages = new byte[9][];
	static byte[][] keyLabels = new byte[32][];
	static Vector openBanks = new Vector();
	static byte[][] args = new byte[11][];

	/**
	 * Re-reads every open bank from the new locale's directory; entries a new bank lacks keep
	 * their earlier values.
	 */
	public static void setLocale(int id) {
		locale = id;
		for (int i = 0; i < openBanks.size(); i++) {
			readBank(((Integer) openBanks.elementAt(i)).intValue(), true);
		}
	}

	/**
	 * The bank is listed once but read again on every call.
	 */
	public static void openTextBank(int bank) {
		if (!openBanks.contains(new Integer(bank))) {
			openBanks.addElement(new Integer(bank));
		}
		readBank(bank, true);
	}

	public static void closeTextBank(int bank) {
		// Bank 0 is never closed; closing re-reads the file only to learn which ids to null.
		if (bank != 0 && openBanks.removeElement(new Integer(bank))) {
			readBank(bank, false);
		}
	}

	public static void closeAllTextBanks() {
		// Walks backwards because closeTextBank removes entries from the same Vector.
		for (int i = openBanks.size() - 1; i >= 0; i--) {
			closeTextBank(((Integer) openBanks.elementAt(i)).intValue());
		}
	}

	/**
	 * A bank is the file text/LOCALE/BANK.txt: one entry a line, "id text", ids global; "m" before
	 * the id marks a result message (getMessage), "k" a key label (getSoftKeyLabel). Loading sets
	 * the entries, unloading clears them.
	 */
	static void readBank(int bank, boolean load) {
		// A missing file reads as zero bytes and loads nothing.
		byte[] data = readAll(openResource("text/" + locale + "/" + bank + ".txt"));
		int start = 0;
		// Runs one index past the end so a last line without a line feed is still handled.
		for (int i = 0; i <= data.length; i++) {
			if (i < data.length && data[i] != '\n') {
				continue;
			}
			// Example: "m3 Saved\r\n" loses the carriage return, picks the message table, reads id
			// 3 and stores "Saved".
			int end = i > start && data[i - 1] == '\r' ? i - 1 : i;
			int p = start;
			byte[][] table = texts;
			if (p < end && (data[p] == 'm' || data[p] == 'k')) {
				table = data[p++] == 'm' ? messages : keyLabels;
			}
			int id = 0;
			while (p < end && data[p] >= '0' && data[p] <= '9') {
				id = id * 10 + data[p++] - '0';
			}
			// A line needs a prefix or digits followed by a space; blank lines and lines without
			// that space change nothing.
			if (p > start && p < end && data[p] == ' ') {
				byte[] entry = new byte[end - p - 1];
				System.arraycopy(data, p + 1, entry, 0, entry.length);
				// Loading stores the new bytes; unloading nulls the same id.
				table[id] = load ? entry : null;
			}
			start = i + 1;
		}
	}

	static byte[] readAll(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			int b;
			// Reads one byte at a time until end of stream; a null stream yields an empty array.
			while (in != null && (b = in.read()) != -1) {
				out.write(b);
			}
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
		return out.toByteArray();
	}

	public static byte[] getText(int id) {
		return format(texts[id]);
	}

	public static byte[] getMessage(int id) {
		return format(messages[id]);
	}

	public static byte[] getSoftKeyLabel(int id) {
		return format(keyLabels[id]);
	}

	public static void setArg(int slot, String value) {
		args[slot] = encodeText(value);
	}

	public static void setArg(int slot, byte[] value) {
		args[slot] = value;
	}

	/**
	 * The text is formatted now, so any {N} inside it uses the arguments as they stand at this
	 * call.
	 */
	public static void setFormatArg(int slot, int textId) {
		args[slot] = getText(textId);
	}

	/** Replaces "{N}" with format argument N (1-10). */
	static byte[] format(byte[] text) {
		// An id with no loaded entry formats to empty bytes, not null.
		if (text == null) {
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length; i++) {
			int close = i;
			int slot = 0;
			// Collects up to three digits after '{'. Example "{2}": close moves to the '2' (slot
			// 2), then to '}', where the loop stops.
			while (text[i] == '{' && ++close < text.length && close < i + 4 && text[close] >= '0' && text[close] <= '9') {
				slot = slot * 10 + text[close] - '0';
			}
			// Needs at least one digit and a closing brace; anything else, such as "{x}", is
			// copied as it stands. An unset argument formats to nothing.
			if (close > i + 1 && close < text.length && text[close] == '}') {
				if (args[slot] != null) {
					out.write(args[slot], 0, args[slot].length);
				}
				i = close;
			} else {
				out.write(text[i]);
			}
		}
		return out.toByteArray();
	}

	/** One byte per character. */
	public static byte[] encodeText(String s) {
		// Each char keeps only its low 8 bits, so characters above 0xFF do not survive the round
		// trip through toText.
		byte[] bytes = new byte[s.length()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) s.charAt(i);
		}
		return bytes;
	}

	public static String toText(byte[] bytes) {
		char[] chars = new char[bytes.length];
		for (int i = 0; i < chars.length; i++) {
			// Masking reads bytes as 0-255, undoing encodeText for characters up to 0xFF.
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return new String(chars);
	}

	// =========================================================================
	//  Text: measuring, wrapping, drawing
	// =========================================================================

	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Every measurement and line step in this file uses this height; lineSpacing adds nothing.
	 */
	public static int lineHeight = font.getHeight();
	static final int[] textColors = { 0xFFFFFF, 0x909090, 0xFFE040, 0xFF6060, 0x000000, 0x80C0FF };
	static int textColor = textColors[0];

	public static void setTextColor(int index) {
		textColor = textColors[index];
	}

	public static int lineSpacing() {
		return 0;
	}

	/** Markup: "%n" and a line feed break the line, "%c" starts a new group on a new line. */
	static int markupLength(byte[] text, int i, int limit) {
		if (text[i] == '\n' || text[i] == '\r') {
			return 1;
		}
		// Returns how many bytes the markup at i takes: 1 for a line feed or carriage return, 2
		// for "%n" or "%c", 0 for a plain character. In this file both two-byte forms only end a
		// line.
		if (text[i] == '%' && i + 1 < text.length && (text[i + 1] == 'n' || text[i + 1] == 'c')) {
			return 2;
		}
		return 0;
	}

	/** The characters from..to-1 as shown, markup left out. */
	static String visible(byte[] text, int from, int to) {
		StringBuffer sb = new StringBuffer();
		// Example: "Hi%nYo" from 0 to 6 gives "HiYo".
		for (int i = from; i < to && i < text.length; i++) {
			int skip = markupLength(text, i, to);
			if (skip > 0) {
				i += skip - 1;
			} else {
				sb.append((char) (text[i] & 0xFF));
			}
		}
		return sb.toString();
	}

	/**
	 * The end index is inclusive, unlike visible and drawRange.
	 */
	public static int measureBytes(byte[] text, int from, int toInclusive) {
		return font.stringWidth(visible(text, from, toInclusive + 1));
	}

	public static int textWidth(byte[] text) {
		int width = 0;
		short[] lines = wrapLines(text, Integer.MAX_VALUE);
		// Width entries sit at 4, 6, 8...; wrapping at the largest int leaves only markup to break
		// lines.
		for (int i = 3; i < lines.length; i += 2) {
			width = Math.max(width, lines[i + 1]);
		}
		return width;
	}

	public static int textWidth(int id) {
		return textWidth(getText(id));
	}

	/**
	 * Wraps at spaces and markup to the width. Three header entries (line count, widest line,
	 * length), then per line the index that ends it (the break character, or the length) and its
	 * width; the next line starts one past the end, or past the markup.
	 */
	public static short[] wrapLines(byte[] text, int width) {
		Vector ends = new Vector();
		int start = 0;
		int widest = 0;
		// Example, where "ab" fits but "ab c" does not in "ab cd": the first line ends at the
		// space (index 2), the next starts at 3 and runs to the end, giving {2, widest, 5, 2, w1,
		// 5, w2}.
		while (start < text.length) {
			int end = start;
			int lastSpace = -1;
			int next = text.length;
			while (end < text.length) {
				int skip = markupLength(text, end, text.length);
				if (skip > 0) {
					next = end + skip;
					break;
				}
				if (text[end] == ' ') {
					lastSpace = end;
				}
				// The end > start test always keeps the line's first character, so each line takes
				// at least one byte and the outer loop advances.
				if (end > start && font.stringWidth(visible(text, start, end + 1)) > width) {
					if (lastSpace > start) {
						end = lastSpace;
						next = lastSpace + 1;
					} else {
						next = end + 1;
					}
					break;
				}
				end++;
			}
			// The last line's next index is the text length, which ends the outer loop.
			if (end >= text.length) {
				next = text.length;
			}
			int w = font.stringWidth(visible(text, start, end));
			widest = Math.max(widest, w);
			// For a "%n" break the stored end is the markup's last byte, so drawTextBox's start =
			// end + 1 lands on the following line's first character.
			ends.addElement(new int[] { next - 1 > end ? next - 1 : end, w });
			start = next;
		}
		short[] result = new short[3 + 2 * ends.size()];
		result[0] = (short) ends.size();
		result[1] = (short) widest;
		result[2] = (short) text.length;
		for (int i = 0; i < ends.size(); i++) {
			int[] line = (int[]) ends.elementAt(i);
			result[3 + 2 * i] = (short) line[0];
			result[4 + 2 * i] = (short) line[1];
		}
		return result;
	}

	public static int countLines(byte[] text, int width) {
		return wrapLines(text, width)[0];
	}

	public static int countLines(int id, int width) {
		return countLines(getText(id), width);
	}

	/** Draws characters from..to-1 at the anchor, as one line. */
	public static void drawRange(Graphics g, byte[] text, int x, int y, int from, int to, int anchor) {
		// Anchors are applied by hand because Graphics.drawString rejects VCENTER; the string is
		// always drawn top-left at the adjusted point.
		String s = visible(text, from, to);
		int w = font.stringWidth(s);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= lineHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lineHeight;
		} else if ((anchor & Graphics.BASELINE) != 0) {
			y -= font.getBaselinePosition();
		}
		g.setFont(font);
		g.setColor(textColor);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws the text's lines (markup breaks them) as one block at the anchor. */
	public static void drawBytes(Graphics g, byte[] text, int x, int y, int anchor) {
		drawTextBox(g, text, x, y, 0, 0, 0, anchor | 0x1000);
	}

	public static void drawTextId(Graphics g, int id, int x, int y, int anchor) {
		drawBytes(g, getText(id), x, y, anchor);
	}

	public static void drawNumber(Graphics g, int value, int x, int y, int anchor) {
		drawBytes(g, encodeText("" + value), x, y, anchor);
	}

	/** The name entry: the text with an underline below character `cursor`. */
	public static void drawTextWithCursor(Graphics g, byte[] text, int x, int y, int style, int cursor, int anchor) {
		// The cursor offset is measured from the left edge, so the underline lines up only for
		// left anchors.
		drawRange(g, text, x, y, 0, text.length, anchor);
		if (cursor >= 0 && cursor < text.length) {
			// Only VCENTER moves the underline; other anchors take y as the line's top.
			int top = (anchor & Graphics.VCENTER) != 0 ? y - lineHeight / 2 : y;
			int left = x + font.stringWidth(visible(text, 0, cursor));
			// The underline is one pixel high on the line's last row and as wide as the character
			// under the cursor; a cursor at or past the end draws none.
			g.fillRect(left, top + lineHeight - 1, font.charWidth((char) (text[cursor] & 0xFF)), 1);
		}
	}

	public static void drawTextBox(Graphics g, int id, int x, int y, int width, int height, int firstLine, int anchor) {
		drawTextBox(g, getText(id), x, y, width, height, firstLine, anchor);
	}

	/**
	 * Wraps the text to the box and draws the lines from firstLine on that fit; the anchor places
	 * the block inside the box (with 0x1000, x/y is the anchor point and nothing wraps).
	 */
	public static void drawTextBox(Graphics g, byte[] text, int x, int y, int width, int height, int firstLine, int anchor) {
		// In point mode the box size is ignored: nothing wraps and every line from firstLine on is
		// drawn.
		boolean point = (anchor & 0x1000) != 0;
		short[] lines = wrapLines(text, point ? Integer.MAX_VALUE : width);
		int count = lines[0] - firstLine;
		if (!point && count * lineHeight > height) {
			count = Math.max(1, height / lineHeight);
		}
		int blockHeight = count * lineHeight;
		int top = y;
		if ((anchor & Graphics.VCENTER) != 0) {
			top = point ? y - blockHeight / 2 : y + (height - blockHeight) / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			top = point ? y - blockHeight : y + height - blockHeight;
		}
		int lineX = x;
		int lineAnchor = Graphics.TOP | Graphics.LEFT;
		if ((anchor & Graphics.HCENTER) != 0) {
			lineX = point ? x : x + width / 2;
			lineAnchor = Graphics.TOP | Graphics.HCENTER;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			lineX = point ? x : x + width;
			lineAnchor = Graphics.TOP | Graphics.RIGHT;
		}
		int start = 0;
		// Lines before firstLine are walked but not drawn, so start stays correct for the first
		// shown line.
		for (int line = 0; line < lines[0]; line++) {
			int end = lines[3 + 2 * line];
			int shown = line - firstLine;
			if (shown >= 0 && shown < count) {
				drawRange(g, text, lineX, top + shown * lineHeight, start, end, lineAnchor);
			}
			start = end + 1;
		}
	}
}

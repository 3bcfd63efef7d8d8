import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The field screen (ShopScreen) on a new game begun from the title, with the placeholder maps of
 * tools/make_field.py: world map 0, town 1, cave floors 2 and 3. Each test puts the party where
 * it needs it (a script, as a map's own scripts do) and then plays the job with keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {

	static ShopScreen field;
	static SaveData game;

	@BeforeClass
	public static void newGameOnTheField() throws Exception {
		GameHarness.start();
		// three times the phone's frame rate keeps this one game run short; each frame runs the same
		Display2.frameRate = 90;
		// Slot 2 of the screen table is the field.
		field = (ShopScreen) Display2.screens[2];
		GameHarness.newGame();
		game = GameScreen.gameState;
		GameHarness.idle();
	}

	/** Starts a script the way processEvents picks up a loaded one. */
	static void run(int... code) {
		// Each int is cut to a byte, so 0xFF and 0xFE arrive as negative bytes, just as a map's
		// script bytes do.
		byte[] bytes = new byte[code.length];
		for (int i = 0; i < code.length; i++) {
			bytes[i] = (byte) code[i];
		}
		// The position is set before the code, because a non-null scriptCode is what starts the
		// script.
		field.scriptPos = 0;
		field.scriptCode = bytes;
	}

	static void runToEnd(int... code) throws Exception {
		// This waits for any running script to end, so the new code never replaces one midway.
		GameHarness.waitFor("no script", () -> field.scriptCode == null);
		run(code);
		GameHarness.idle();
	}

	/** Op 6: warp to a map, position and facing. */
	static void warp(int map, int x, int y, int facing) throws Exception {
		runToEnd(6, map, x, y, facing);
		assertEquals(map, game.mapId);
	}

	static void walk(int... gameActions) throws Exception {
		for (int action : gameActions) {
			GameHarness.direction(action);
			GameHarness.idle();
		}
	}

	static void talk() throws Exception {
		GameHarness.fire();
		// Either event state 10 or 34 counts as an open dialog.
		GameHarness.waitFor("the dialog", () -> field.eventState == 10 || field.eventState == 34);
	}

	/** Shows every page of the open dialog with the action key. */
	static void readDialog() throws Exception {
		// The 1000-round cap makes a dialog that never closes fail the test instead of hanging it.
		// The key is pressed only in draw mode 3.
		for (int i = 0; i < 1000 && (field.scriptCode != null || field.eventState != 0); i++) {
			if (field.drawMode == 3) {
				GameHarness.fire();
			} else {
				GameHarness.frames(1);
			}
		}
		GameHarness.idle();
	}

	/** Watches for a short-lived state while the action key is down. */
	static boolean seenWhileFiring(GameHarness.Condition condition) throws Exception {
		int code = Display2.instance.getKeyCode(Canvas.FIRE);
		Display2.instance.keyPressed(code);
		boolean seen = false;
		// Polling every millisecond for up to 500 ms catches a state that lasts only a few frames.
		for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end && !seen; Thread.sleep(1)) {
			seen = condition.holds();
		}
		Display2.instance.keyReleased(code);
		return seen;
	}

	static int tile(int x, int y) {
		// The buffer holds 256 entries per column, so (x, y) is at x*256+y; for example (2, 7) is
		// index 519.
		return field.buffer[(x << 8) + y];
	}

	/** A walkable town tile without an NPC. */
	static boolean free(int x, int y) {
		for (int n = 0; n < field.npcCount; n++) {
			if (field.npcX[n] == x && field.npcY[n] == y) {
				return false;
			}
		}
		return tile(x, y) < 32;
	}

	static int x() {
		return field.playerPos[0];
	}

	static int y() {
		return field.playerPos[1];
	}

	@Test
	public void a_newGameEntersTheWorldMapNextToTheTown() throws Exception {
		assertEquals(0, game.mapId);
		assertEquals(154, x());
		assertEquals(160, y());
		// Tile (154, 159), one step north of the start, is the town entrance that test c walks
		// into.
		assertEquals(40, tile(154, 159));
		assertEquals(256, field.mapWidth);
		// The tileset image holds the road tile's colour and the view shows it left of the leader.
		int[] pixel = new int[1];
		// In a tileset 16 tiles wide with 16-pixel tiles, tile 38 is column 6, row 2, so the
		// sample is taken at (101, 37).
		ShopScreen.cachedImages[0].getRGB(pixel, 0, 1, 16 * (38 % 16) + 5, 16 * (38 / 16) + 5, 1, 1);
		int road = pixel[0];
		Display2.frameImage.getRGB(pixel, 0, 1, (Display2.screenWidth - 16) / 2 - 8, Display2.screenHeight / 2 + 8, 1, 1);
		assertEquals(Integer.toHexString(road), Integer.toHexString(pixel[0]));
		assertNotNull(GameScreen.spriteCache[game.members[0].fieldSpriteIndex]);
	}

	@Test
	public void b_arrowsWalkTileByTileUntilSomethingBlocks() throws Exception {
		int steps = game.steps;
		// LEFT then two RIGHTs end one tile east and count three steps.
		walk(Canvas.LEFT, Canvas.RIGHT, Canvas.RIGHT);
		assertEquals(155, x());
		assertEquals(160, y());
		assertEquals(steps + 3, game.steps);
		assertEquals(38, game.currentTile);
		// the mountains north of the road and the sea east of the dock stop the leader, who turns
		runToEnd(20, 168, 160);
		walk(Canvas.UP);
		assertEquals(160, y());
		// A blocked step still turns the leader: facing 2 after UP, facing 3 after RIGHT.
		assertEquals(2, field.playerPos[2]);
		runToEnd(20, 185, 160);
		walk(Canvas.RIGHT);
		assertEquals(185, x());
		assertEquals(3, field.playerPos[2]);
		// Back at the start, so the next test walks north into the town.
		runToEnd(20, 154, 160);
	}

	@Test
	public void c_triggersWarpIntoTheTownAndBackWithTheReturnStackAndAutosave() throws Exception {
		assertNull(Display2.openRecord(3));
		// Option 5 makes the warp write record 3. It is switched off again at the end.
		GameScreen.menuChoices[5] = 1;
		walk(Canvas.UP);
		assertEquals(1, game.mapId);
		assertEquals(7, x());
		assertEquals(10, y());
		// The warp pushes the map, x and y of the tile it was entered from.
		assertEquals(3, game.stackIndex);
		assertEquals(0, game.stack[0]);
		assertEquals(154, game.stack[1]);
		assertEquals(159, game.stack[2]);
		assertNotNull(Display2.openRecord(3));
		walk(Canvas.DOWN);
		assertEquals(0, game.mapId);
		// Walking out of the town pops that entry and returns to (154, 159).
		assertEquals(-1, game.stackIndex);
		assertEquals(154, x());
		assertEquals(159, y());
		GameScreen.menuChoices[5] = 0;
		GameScreen.saveGameState(null, 3);
	}

	@Test
	public void d_talkingTurnsTheNpcAndItsScriptShowsPagesAndChangesFlagsAndMoney() throws Exception {
		warp(1, 6, 7, 3);
		int money = game.money;
		talk();
		// The NPC turns toward the leader while talking and back to facing 0 afterwards.
		assertEquals(0, field.talkTarget);
		assertEquals(1, field.npcFacing[0]);
		assertEquals(2, field.dialogLines.length);
		// Part-way through typing, only part of the first line is shown.
		GameHarness.waitFor("the typewriter", () -> field.drawMode == 2 && field.charIndex > 0);
		assertTrue(field.charIndex < field.dialogLines[0][0].length());
		readDialog();
		assertTrue(game.flags[1]);
		assertEquals(money + 100, game.money);
		assertEquals(0, field.npcFacing[0]);
		// the flag sends the second talk down the other branch: no more gold
		talk();
		// The flag set by the first talk sends this talk to message 766 + 2.
		assertEquals(766 + 2, field.dialogIndex);
		readDialog();
		assertEquals(money + 100, game.money);
	}

	@Test
	public void e_aChestOpensOnceGivesItsItemAndRedrawsItsTile() throws Exception {
		GameScreen.menuChoices[0] = 1;
		warp(1, 3, 7, 1);
		// The closed chest is tile 45. Opening it makes it 46 and sets switch 0.
		assertEquals(45, tile(2, 7));
		int potions = GameScreen.findItemSlot(1) == -1 ? 0 : game.inventory[GameScreen.findItemSlot(1)][1];
		talk();
		assertEquals(54, field.dialogIndex);
		readDialog();
		assertTrue(game.switches[0]);
		assertEquals(46, tile(2, 7));
		assertEquals(potions + 2, game.inventory[GameScreen.findItemSlot(1)][1]);
		talk();
		// A second look shows message 8 and gives no more potions.
		assertEquals(8, field.dialogIndex);
		readDialog();
		assertEquals(potions + 2, game.inventory[GameScreen.findItemSlot(1)][1]);
		// examining tile 80 in a town runs common script 9
		runToEnd(20, 10, 7);
		walk(Canvas.UP);
		talk();
		assertEquals(9, field.dialogIndex);
		readDialog();
		// the opened tile is restored when the map is loaded again
		warp(1, 7, 10, 2);
		// After the map reloads, switch 0 still draws the chest as opened.
		assertEquals(46, tile(2, 7));
	}

	@Test
	public void f_npcsWanderAnimateAndStepAsideForTheLeader() throws Exception {
		warp(1, 7, 10, 2);
		// NPC 1 is the one with speed 1 (see test g), so it wanders.
		int wanderer = 1;
		int homeX = field.npcX[wanderer], homeY = field.npcY[wanderer], frame = field.npcFrame[wanderer];
		GameHarness.waitFor("a step", () -> field.npcX[wanderer] != homeX || field.npcY[wanderer] != homeY);
		assertTrue(field.npcFrame[wanderer] > frame);
		// pushing against a standing NPC with a speed asks it to step aside
		boolean asked = false;
		for (int tries = 0; tries < 5 && !asked; tries++) {
			GameHarness.waitFor("a standing NPC", () -> field.npcStates[wanderer] == 110);
			int nx = field.npcX[wanderer], ny = field.npcY[wanderer];
			// The leader stands on the free side and pushes toward the NPC. Up to five tries are
			// made, since the NPC may walk off first.
			int key = free(nx - 1, ny) ? Canvas.RIGHT : Canvas.LEFT;
			runToEnd(20, key == Canvas.RIGHT ? nx - 1 : nx + 1, ny);
			int code = Display2.instance.getKeyCode(key);
			Display2.instance.keyPressed(code);
			for (int f = 0; f < 20 && !asked; f++) {
				GameHarness.frames(1);
				asked = field.npcStates[wanderer] >= 300;
			}
			Display2.instance.keyReleased(code);
			GameHarness.idle();
		}
		assertTrue(asked);
	}

	@Test
	public void g_mapsLoadRleColumnsTriggersAndNpcRecords() throws Exception {
		warp(1, 7, 10, 2);
		// 16 x 12 stored columns plus the 24-tile border in the default tile (cp 29)
		assertEquals(16 + 24, field.mapWidth);
		assertEquals(12 + 24, field.mapHeight);
		// The border tiles, (0, 0) and (30, 30), hold tile 33.
		assertEquals(33, tile(0, 0));
		assertEquals(1, tile(1, 1));
		assertEquals(34, tile(3, 2));
		assertEquals(80, tile(10, 6));
		assertEquals(2, tile(7, 11));
		assertEquals(33, tile(30, 30));
		// two step triggers at the gate running script 0 + 1
		assertArrayEquals(new int[] { 7, 8 }, field.eventX);
		assertArrayEquals(new int[] { 11, 11 }, field.eventY);
		assertArrayEquals(new byte[] { 1, 1 }, field.eventTypes);
		// twelve NPC records: x, y, script after the triggers' scripts, facing, type, palette, speed
		assertEquals(12, field.npcCount);
		assertEquals(13, field.npcHomeX[3]);
		assertEquals(5, field.npcHomeY[3]);
		assertEquals(3 + 1 + 1, field.npcScriptIndex[3]);
		assertEquals(1, field.npcFlags[3]);
		assertEquals(3, field.npcType[3]);
		assertEquals(1, field.npcSpeed[1]);
		assertEquals(14, field.npcScripts.length);
		assertNotNull(GameScreen.spriteSet[3]);
	}

	@Test
	public void h_caveFloorsSwitchLayersDamageTilesAndPoisonHurtAndStairsWarp() throws Exception {
		warp(0, 158, 160, 0);
		walk(Canvas.DOWN);
		assertEquals(2, game.mapId);
		assertTrue(game.flags[2]);
		// The hold timer is set far below zero for the cave walk. Test m sets it to 100 before the
		// step awaited to start a battle.
		field.holdTimer = -1000;
		runToEnd(20, 3, 5);
		int[] hp = new int[4];
		for (int i = 0; i < 4; i++) {
			hp[i] = game.members[i].hp;
		}
		walk(Canvas.RIGHT);
		// Tile 15 takes 1 HP from every member.
		assertEquals(15, tile(4, 5));
		for (int i = 0; i < 4; i++) {
			assertEquals(hp[i] - 1, game.members[i].hp);
		}
		runToEnd(20, 5, 8);
		assertEquals(0, game.layer);
		walk(Canvas.UP);
		// Stepping onto (5, 7) switches to layer 1, which redraws it as 14. Stepping off restores
		// layer 0 and tile 13.
		assertEquals(1, game.layer);
		assertEquals(14, tile(5, 7));
		walk(Canvas.DOWN);
		assertEquals(0, game.layer);
		assertEquals(13, tile(5, 7));
		// With status bit 4 set, only the leader loses 1 more HP on this step. The others keep the
		// 1 they lost on tile 15.
		game.members[0].status |= 4;
		walk(Canvas.DOWN);
		assertEquals(hp[0] - 2, game.members[0].hp);
		assertEquals(hp[1] - 1, game.members[1].hp);
		game.members[0].status &= ~4;
		runToEnd(20, 10, 8);
		walk(Canvas.DOWN);
		assertEquals(3, game.mapId);
		// The stairs push a second entry: stack[4] to stack[6] hold map 2 and (10, 9).
		assertEquals(7, game.stackIndex);
		assertEquals(2, game.stack[4]);
		assertEquals(10, game.stack[5]);
		assertEquals(9, game.stack[6]);
		walk(Canvas.UP);
		assertEquals(2, game.mapId);
		// Going back up pops the entry and lands at (10, 10), one tile below (10, 9).
		assertEquals(10, x());
		assertEquals(10, y());
	}

	@Test
	public void i_theInterpreterCalculatesBranchesAndReadsAndWritesTheGameState() throws Exception {
		int money = game.money;
		game.flags[4] = true;
		int tile = tile(1, 1);
		// (20 - 5) * 3 / 9 = 45 / 9 = 5, which op 12 with target 4 stores as money.
		runToEnd(11, 1, 0, 20, 11, 1, 0, 5, 13, 1, 11, 1, 0, 3, 13, 2, 11, 1, 0, 9, 13, 3, 12, 4, // (20-5)*3/9
				11, 1, 0, 3, 11, 1, 0, 5, 13, 6, 12, 14, 3, // 5 >= 3 -> flag 3
				11, 1, 0, 5, 11, 1, 0, 5, 13, 5, 12, 14, 4, // 5 != 5 -> flag 4 cleared
				11, 0, 14, 3, 14, 0, 64, 11, 1, 0, 1, 12, 14, 5, // flag 3 jumps past flag 5
				15, 0, 74, 11, 1, 0, 1, 12, 14, 6, // jumps past flag 6
				11, 0, 16, 1, 1, 12, 16, 2, 4, 11, 1, 0, 1, 12, 14, 7, // copies tile (1,1) to (2,4)
				16, 11, 1, 0, 1, 12, 14, 8); // ends before flag 8
		assertEquals(5, game.money);
		assertTrue(game.flags[3]);
		assertFalse(game.flags[4]);
		assertFalse(game.flags[5]);
		assertFalse(game.flags[6]);
		assertTrue(game.flags[7]);
		assertFalse(game.flags[8]);
		assertEquals(tile, tile(2, 4));
		// a negative literal, money as a source and switches as a target
		runToEnd(11, 0, 4, 11, 1, 0xFF, 0xFE, 13, 0, 12, 4, 11, 1, 0, 1, 12, 15, 9);
		// Read high byte first, 0xFF 0xFE is -2, so 5 + (-2) leaves 3.
		assertEquals(3, game.money);
		assertTrue(game.switches[9]);
		// Money and switch 9 are put back for the later tests.
		game.money = money;
		game.switches[9] = false;
	}

	@Test
	public void j_everyScriptOpcodeReachesItsHandler() throws Exception {
		warp(1, 7, 10, 2);
		GameScreen.musicIndex = 5;
		GameScreen.menuChoices[1] = 1;
		runToEnd(4, 1, 20, 9, 9, 19, 6, 21, 1, 26, 255, 0, 0, 31, 0, 10, 22, 3, 2, 0, 0, 23, 60, 29, 7, 1, 2, 0);
		GameScreen.menuChoices[1] = 0;
		assertEquals(1, field.playerPos[2]);
		assertEquals(9, x());
		assertEquals(9, y());
		assertEquals(0, field.npcStates[6]);
		assertEquals(0xFF0000, field.colorChoice);
		assertEquals(0, GameScreen.musicIndex);
		assertEquals(7, ShopScreen.mapMusic);
		assertEquals(6, field.npcY[2]);
		runToEnd(18, 6);
		assertTrue(field.npcStates[6] != 0);
		// the fade out and the fall hide the leader until the next map shows him again
		runToEnd(27, 6, 1, 7, 10, 2, 28, 24, 6, 1, 7, 10, 2);
		assertTrue(field.playerVisible);
		// op 30 starts a conversation with an NPC as the action key does
		run(30, 4, 1);
		GameHarness.waitFor("the pilot's text", () -> field.eventState == 34);
		readDialog();
		assertTrue(game.flags[26]);
		// ops 8 and 9 open the shop and the service screens; the back key leaves them
		for (int op = 8; op <= 9; op++) {
			run(op, 2, 0);
			GameHarness.waitFor("the shop screen", () -> field.animFrame == 1);
			GameHarness.press(-7);
			GameHarness.idle();
		}
		// op 25 asks for common script 5, which leaves for the world map
		runToEnd(25);
		assertEquals(0, game.mapId);
	}

	@Test
	public void k_theCanoeShipAndAirshipFollowTheirTileRules() throws Exception {
		warp(1, 3, 5, 1);
		talk();
		readDialog();
		runToEnd(20, 12, 5);
		walk(Canvas.RIGHT);
		talk();
		readDialog();
		assertTrue(game.flags[43] && game.flags[16]);
		// the canoe: river tiles 55-60 with flag 43
		warp(0, 146, 160, 2);
		field.holdTimer = -1000;
		walk(Canvas.UP);
		assertEquals(1, game.vehicle);
		walk(Canvas.UP, Canvas.DOWN, Canvas.DOWN);
		assertEquals(0, game.vehicle);
		assertEquals(160, y());
		// the ship: boarded from a dock, sails the sea at 8 a frame, left at a dock
		// a step takes two frames on the ship and one on the airship: slow frames end each press within its step
		Display2.frameRate = 10;
		runToEnd(20, 184, 160);
		walk(Canvas.RIGHT, Canvas.RIGHT);
		assertEquals(2, game.vehicle);
		// On the ship the leader's position array is the ship's own, so each step moves the ship.
		assertSame(game.shipPosition, field.playerPos);
		runToEnd(20, 197, 160);
		walk(Canvas.RIGHT);
		assertEquals(8, field.chaseSpeed);
		walk(Canvas.RIGHT);
		assertEquals(0, game.vehicle);
		// Leaving at the dock puts the party one tile past the ship: 199 against 198.
		assertEquals(199, game.position[0]);
		assertEquals(198, game.shipPosition[0]);
		// the airship: boarded with the action key, flies over mountains, lands on tiles 0, 10-14
		warp(0, 156, 161, 0);
		walk(Canvas.DOWN);
		GameHarness.fire();
		GameHarness.waitFor("the take-off", () -> game.vehicle == 3 && field.transitionState == 0);
		// the world map wraps at its edges
		runToEnd(20, 0, 161);
		// One step left of x 0 is x 255 on the 256-wide world map.
		walk(Canvas.LEFT);
		assertEquals(255, x());
		runToEnd(20, 166, 160);
		walk(Canvas.UP);
		assertEquals(70, tile(x(), y()));
		assertEquals(16, field.chaseSpeed);
		// The action key over tile 70 passes through state 7 and back to 0, with vehicle 3 kept.
		assertTrue(seenWhileFiring(() -> field.transitionState == 7));
		GameHarness.waitFor("the flight", () -> field.transitionState == 0);
		assertEquals(3, game.vehicle);
		walk(Canvas.DOWN, Canvas.DOWN);
		// with the music on and no map music, as a new game has it with the music option off
		assertTrue(GameScreen.musicOn);
		ShopScreen.mapMusic = -1;
		GameHarness.fire();
		GameHarness.waitFor("the landing", () -> game.vehicle == 0 && field.transitionState == 4);
		// The frame rate goes back to 90 for the later tests.
		Display2.frameRate = 90;
		// The landing is at (166, 161), two steps south of (166, 159).
		assertEquals(166, game.position[0]);
		assertEquals(161, game.position[1]);
		assertEquals(166, game.airshipPosition[0]);
	}

	@Test
	public void l_theHeldKeyOpensTheZoomableWorldOverviewAndTheBackKeyClosesIt() throws Exception {
		int code = Canvas.KEY_NUM0;
		Display2.instance.keyPressed(code);
		GameHarness.waitFor("the overview", () -> field.currentValue == 16 && field.overviewReady);
		Display2.instance.keyReleased(code);
		GameHarness.frames(3);
		int[] pixel = new int[1];
		Display2.frameImage.getRGB(pixel, 0, 1, Display2.screenWidth / 2 + 20, (Display2.screenHeight - 21) / 2 + 20, 1, 1);
		assertEquals(0x3FA93F, pixel[0] & 0xFFFFFF);
		// Key -6 sets scroll speed 1. Key -7 then closes the overview.
		GameHarness.press(-6);
		assertEquals(1, field.scrollSpeed);
		GameHarness.press(-7);
		GameHarness.idle();
		assertEquals(0, game.mapId);
	}

	@Test
	public void m_theMenuKeyAndAnEncounterHandOverAndTheFieldResumes() throws Exception {
		GameHarness.press(-7);
		GameHarness.waitFor("the menu", () -> field.currentValue == 8 && field.gameMenu != null);
		// Up to ten back presses close the menu and any menu opened from it.
		for (int i = 0; i < 10 && field.gameMenu != null; i++) {
			GameHarness.press(-7);
		}
		GameHarness.idle();
		// a strong party keeps the fights short
		for (BitmapHeader member : game.members) {
			member.strength = 127;
			member.intellect = 127;
		}
		field.holdTimer = 100;
		GameHarness.direction(Canvas.RIGHT);
		GameHarness.waitFor("the battle", () -> field.currentValue == 5);
		fightToTheField();
		// the battle op hands over the same way and its script goes on after the battle
		run(7, 0, 0, 11, 1, 0, 1, 12, 14, 11);
		GameHarness.waitFor("the scripted battle", () -> field.currentValue == 5);
		fightToTheField();
		assertTrue(game.flags[11]);
	}

	static void fightToTheField() throws Exception {
		// Field state 2 is awaited as the end of the fight. The 1000 presses cap a fight that
		// never ends.
		for (int i = 0; i < 1000 && Display2.current == field && field.currentValue != 2; i++) {
			GameHarness.fire();
		}
		GameHarness.idle();
	}

	@Test
	public void n_aScriptedStepWaitsForTheNpcToStandAndPassesOverAnInactiveOne() throws Exception {
		warp(1, 7, 10, 2);
		// op 18 wakes the innkeeper (6) idle in the frame op 1 orders his step down
		runToEnd(19, 6, 18, 6, 1, 6, 0);
		assertEquals(11, field.npcX[6]);
		assertEquals(5, field.npcY[6]);
		// a removed NPC takes no step and holds no script up
		runToEnd(19, 6, 1, 6, 0);
		assertEquals(0, field.npcStates[6]);
	}

	@Test
	public void z_theMenusQuitLeavesTheFieldForTheTitle() throws Exception {
		GameHarness.press(-7);
		GameHarness.waitFor("the menu", () -> field.currentValue == 8 && field.gameMenu != null && field.gameMenu.currentValue == 0);
		GameHarness.frames(3);
		GameHarness.direction(Canvas.UP);
		GameHarness.fire();
		GameHarness.waitFor("the quit question", () -> field.gameMenu.currentValue == 25 && field.gameMenu.targetValue == 25);
		GameHarness.direction(Canvas.UP);
		GameHarness.fire();
		GameHarness.waitFor("the title", () -> Display2.current == Display2.screens[1]);
		// The field's state is back to 0 once the title is current.
		assertEquals(0, field.currentValue);
	}
}

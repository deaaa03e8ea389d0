/*
 * Runs hand-made level scripts against the running first level, one group of opcodes per test in
 * name order, so each test sees what earlier scripts left behind. run writes the script at offset
 * 40000 of dataBuffer, with the length byte at +3, and starts it there. Checks right after run see
 * the script's immediate effects, and sleeps outside the lock let the timed steps play out. units
 * and groupOf scan unit slots 60 to 89, effects scans all 125 slots, and fx counts Effects pool
 * entries by renderer kind through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level scripts: short scripts per group of opcodes, loaded like a level's (startSequence over
 * dataBuffer) into level 0 while it runs; then ScriptPlayer.update runs them with the game's ticks.
 * Tiles as the levels use them: 2 (6,3) the player's slot, 16 (9,1), 17 (7,3), 18 (9,7).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	static final Object LOCK = AppTHQDAHC.MIDLET_MUTEX;

	@BeforeClass
	public static void start() throws Exception {
		Emu.startFirstLevel();
		synchronized (LOCK) {
			// b_ moves the player to slot 3, which needs this tile.
			AppTHQDAHC.setObject(4, 3, (byte) 3); // slot 3, as readEntries marks it
		}
	}

	/** Loads the script as loadLevel does (length, bytes) and starts it; the first pass runs at once. */
	static void run(int... script) {
		byte[] data = AppTHQDAHC.dataBuffer;
		int at = 40000;
		// One byte holds the length, and each value is narrowed to a byte, so a negative such as
		// -17 is stored as a signed byte.
		data[at + 3] = (byte) script.length;
		for (int i = 0; i < script.length; i++)
			data[at + 4 + i] = (byte) script[i];
		ScriptPlayer.startSequence(at);
	}

	static int units(int kind) {
		int n = 0;
		for (int i = 60; i < 90; i++)
			if (AppTHQDAHC.unitKinds[i] == kind && AppTHQDAHC.attackTimer[i] == Integer.MAX_VALUE)
				n++;
		return n;
	}

	static int groupOf(int kind) {
		for (int i = 60; i < 90; i++)
			if (AppTHQDAHC.unitKinds[i] == kind)
				return AppTHQDAHC.unitGroup[i - 60];
		return -1;
	}

	static int effects(int kind) {
		int n = 0;
		for (int i = 0; i < 125; i++)
			if (AppTHQDAHC.unitKinds[i] == kind)
				n++;
		return n;
	}

	/** Live Effects of a renderer kind (Effects.draw hands each to its ScriptPlayer.draw* method). */
	static int fx(int kind) throws Exception {
		Field pool = Effects.class.getDeclaredField("pool"), k = Effects.class.getDeclaredField("kind");
		pool.setAccessible(true);
		k.setAccessible(true);
		int n = 0;
		for (Object e : (Object[]) pool.get(null))
			if (k.getInt(e) == kind)
				n++;
		return n;
	}

	@Test
	public void a_controlAndTiming() throws Exception {
		synchronized (LOCK) {
			int ones = units(1);
			run(2, 13, 1, // fork: track 1 at 13, link 1
					13, 5, 100, 5, 5, // random jump, always taken
					21, 0, // 300 ms, published in scriptDelayEnd
					3, 1, 5, // stop track 1, end
					6, 1, 1, 0, -1, 0, 0, 0, // track 1: a kind-1 unit on tile 16, standing
					4, -8, 1, 1, // once more
					20, 50, 50, 5); // then 50 s
			// The loop ran the spawn twice, giving two more kind-1 units.
			assertEquals(ones + 2, units(1));
			// Offsets count from the script's first byte. Track 0 waits at 10, the stop opcode
			// right after the 21, 0 delay. Track 1 waits at 28, its final 5, after the wait at 25.
			assertEquals(10, ScriptPlayer.trackPos[0]);
			assertEquals(AppTHQDAHC.getPosB() + 300, AppTHQDAHC.scriptDelayEnd);
			assertEquals(AppTHQDAHC.scriptDelayEnd, ScriptPlayer.trackTimer[0]);
			assertEquals(28, ScriptPlayer.trackPos[1]);
			assertEquals(AppTHQDAHC.getPosB() + 50000, ScriptPlayer.trackTimer[1]);
			// Byte 23 is the loop's count, which reads 1 again once the loop is done.
			assertEquals(1, ScriptPlayer.scriptData[23]); // the loop counter, reloaded
		}
		Thread.sleep(800);
		synchronized (LOCK) {
			assertEquals(800, ScriptPlayer.trackPos[0]);
			assertEquals(800, ScriptPlayer.trackPos[1]);
			run(2, 9, 2, 2, 11, 3, 7, 1, 30, 9, 0, 0, 5, 5, 8, 5); // tracks wait: time, units, effects
			assertEquals(0, ScriptPlayer.trackState[0]);
			assertEquals(AppTHQDAHC.getPosB() + 90000, ScriptPlayer.trackTimer[0]);
			assertEquals(1, ScriptPlayer.trackState[1]);
			// Track 2 stands at 15 exactly when some buildings are active.
			assertEquals(AppTHQDAHC.activeBuildings > 0, ScriptPlayer.trackPos[2] == 15);
		}
	}

	@Test
	public void b_spawnAndMovement() throws Exception {
		synchronized (LOCK) {
			run(28, 31, 8, 32, // controls off, aim at 180 degrees, focus on the player
					6, 2, 3, 2, 1, 2, 4, 0, // three kind-2 units on tile 18 make for 17 (state 4 -> 5)
					27, 29, 1, 5); // controls on, the player to slot 3
			// The script turns controls off and then on again, so they end enabled.
			assertTrue(AppTHQDAHC.updatesEnabled);
			assertEquals(180, AppTHQDAHC.aimAngle);
			assertEquals(1, effects(53));
			int group = groupOf(2);
			assertEquals(5, AppTHQDAHC.groupKind[group]);
			assertEquals(3, AppTHQDAHC.groupSize[group]);
			AppTHQDAHC.locateTile(17);
			// locateTile(17) leaves tile 17's position in baseX, and the group's target must match
			// it.
			assertEquals(AppTHQDAHC.baseX, AppTHQDAHC.groupTargetX[group]);
			assertEquals(3, AppTHQDAHC.pendingWaypoint); // the marker shows for 1 s
		}
		Thread.sleep(1500);
		synchronized (LOCK) {
			// After 1.5 s, past the marker's second, the player has reached slot 3.
			assertEquals(3, AppTHQDAHC.currentSlot);
			run(29, 0, 30, 5); // a move back home, called off
			// Opcode 30 drops the move that 29 just queued, so no waypoint is pending and the slot
			// stays 3.
			assertEquals(-1, AppTHQDAHC.pendingWaypoint);
			assertEquals(3, AppTHQDAHC.currentSlot);
		}
	}

	@Test
	public void c_strikesAndBombing() throws Exception {
		synchronized (LOCK) {
			run(6, 3, 2, 1, -17, 1, 0, 0, 6, 4, 2, 1, -17, 1, 0, 0, // kinds 3 and 4 stand on tile 17
					42, 1, 36, 1, 0, 4, // a disc there, an air strike on kind 4 when the countdown ends
					34, 2, 5); // bombing of tile 18
			assertEquals(17, AppTHQDAHC.strikeTile);
			assertEquals(1, fx(9)); // the disc
			assertTrue(Effects.active && Effects.burstPending); // the flash scene
			assertEquals(1, fx(12));
			assertEquals(1, effects(59));
		}
		Thread.sleep(300);
		synchronized (LOCK) {
			// 300 ms later the strike is over: strikeTile is back to -1, the kind-4 units are
			// gone, and both kind-3 units remain.
			assertEquals(-1, AppTHQDAHC.strikeTile);
			assertEquals(0, units(4));
			assertEquals(2, units(3));
			assertEquals(2, effects(56));
		}
		Thread.sleep(2500);
		// Read without the lock; fx only counts entries in the Effects pool.
		assertEquals(1, fx(8)); // the burst that ends the scene
		Thread.sleep(700);
		synchronized (LOCK) {
			assertEquals(0, effects(59)); // the blast: craters and smoke
			assertTrue(fx(11) > 0);
			assertTrue(!Effects.active);
		}
	}

	@Test
	public void d_dialogsAndPopups() throws Exception {
		synchronized (LOCK) {
			run(11, 0, 2, 17, 1, 5); // lines 118-120 (narrator, speakers 1 and 2), popup 94
			assertEquals(AppTHQDAHC.getString(118), AppTHQDAHC.getCurrentDialogText());
			// The first line, 118, is the narrator's and takes speakerColors[0].
			assertEquals(Resources.speakerColors[0], AppTHQDAHC.dialogColor);
			assertEquals(AppTHQDAHC.getString(94), AppTHQDAHC.getPendingMessage());
		}
		Emu.waitScreen(52); // after the narrator's portrait (51)
		Emu.key(Emu.FIRE);
		Emu.waitScreen(54); // the next speaker's portrait (53), then the line
		assertEquals(1, AppTHQDAHC.getCurrentSpeaker());
		Emu.key(Emu.FIRE);
		Emu.waitScreen(54);
		assertEquals(AppTHQDAHC.getString(120), AppTHQDAHC.getCurrentDialogText());
		Emu.key(Emu.FIRE);
		// The queued popup, string 94, waits until the dialog ends, then shows on screen 28; Fire
		// returns to play.
		Emu.waitScreen(28); // back in the game, the popup pauses it
		assertEquals(AppTHQDAHC.getString(94), AppTHQDAHC.getMenuText());
		Emu.key(Emu.FIRE);
		Emu.waitScreen(25);
	}

	@Test
	public void e_objectivesAndPickups() throws Exception {
		synchronized (LOCK) {
			run(39, 1, 6, 1, 1, 2, 3, 2, 9, 0, 38, 1, 5); // rescue: an escort group for tile 19, led to 17
			assertEquals(1, AppTHQDAHC.tutorialStep);
			int group = 1;
			// Searches from group 1 for the escort, of kind 9, with no limit, so the group must
			// exist.
			while (AppTHQDAHC.groupKind[group] != 9)
				group++;
			AppTHQDAHC.locateTile(17);
			assertEquals(AppTHQDAHC.baseY, AppTHQDAHC.groupTargetY[group]);
			int lives = AppTHQDAHC.livesLeft;
			run(40, 3, 2, 5); // an extra life on tile 19
			assertEquals(1, effects(14));
			// executeCommand counts as a hit on the pickup, giving one more life and the "Extra
			// life" notice in slot 1.
			AppTHQDAHC.executeCommand(); // as a shot that hits it does
			assertEquals(lives + 1, AppTHQDAHC.livesLeft);
			assertEquals("Extra life", AppTHQDAHC.notices[1]); // the pickup notice
			run(40, 3, 4, 5); // panic
			AppTHQDAHC.executeCommand();
			int enemy = 60;
			while (AppTHQDAHC.unitKinds[enemy] == -1 || enemy == AppTHQDAHC.selectedUnit)
				enemy++;
			// After the panic pickup, the first enemy other than the player has buildingMode 12.
			assertEquals(12, AppTHQDAHC.buildingMode[enemy - 60]);
			// kill quota: three kind-5 units on tile 17, an air strike on kind 5
			run(39, 2, 6, 5, 3, 1, -17, 1, 0, 0, 36, 1, 0, 5, 5);
			assertEquals(3, AppTHQDAHC.activeUnits2);
		}
		Thread.sleep(300);
		synchronized (LOCK) {
			// All three kind-5 units counted in activeUnits2 are gone 300 ms after the strike.
			assertEquals(0, AppTHQDAHC.activeUnits2);
			run(43, 5); // quota met: the level goes on
			// With the quota met, opcode 43 neither halts the script nor loses the game; f_ covers
			// the other branch.
			assertTrue(!ScriptPlayer.halted && !AppTHQDAHC.gameLost);
		}
	}

	@Test
	public void f_bossTeleportsAndItsDeathJumpsTheScript() throws Exception {
		synchronized (LOCK) {
			run(6, 10, 1, 0, -17, 0, 10, 0, 41, 2, 2, // the boss on tile 16, teleported to 18
					7, 0, 1, 1, -3, // waits in 1 s steps
					7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 3, 1, 5); // the ending: 18 bytes
			// baseIndex is still -1 right after the script starts, and 3.5 s later it names the
			// boss.
			assertEquals(-1, AppTHQDAHC.baseIndex);
			assertEquals(1, effects(58));
		}
		Thread.sleep(3500);
		synchronized (LOCK) {
			int boss = AppTHQDAHC.baseIndex;
			assertEquals(10, AppTHQDAHC.unitKinds[boss]);
			AppTHQDAHC.locateTile(18);
			// The boss stands within a tile of tile 18's position, so the teleport has happened.
			assertTrue(Math.abs(AppTHQDAHC.unitX[boss] - AppTHQDAHC.baseX) < AppTHQDAHC.tileSize);
			AppTHQDAHC.buildState = 1;
			AppTHQDAHC.buildingLastHit[boss - 60] = -1;
			AppTHQDAHC.destroyUnit(boss, -1, true);
			// The boss's death sends track 0 to offset 16, the first byte of the ending, after 6
			// bytes of spawn, 3 of teleport and 5 of waits.
			assertEquals(16, ScriptPlayer.trackPos[0]);
		}
		Thread.sleep(1500);
		synchronized (LOCK) {
			assertTrue(AppTHQDAHC.exitReached); // level complete
			assertEquals(AppTHQDAHC.getString(121), AppTHQDAHC.getCurrentDialogText());
			run(39, 2, 43, 39, 0, 16, -1, 0, 5); // kill quota missed: game over; halted, only 16 runs
			assertTrue(ScriptPlayer.halted && AppTHQDAHC.gameLost);
			ScriptPlayer.update();
			assertEquals(2, AppTHQDAHC.tutorialStep);
			// In this script, 39, 0 sits at offset 3, 16 at 5 and the final 5 at 8. While halted,
			// update leaves tutorialStep at 2 and track 0 stops at 8.
			assertEquals(8, ScriptPlayer.trackPos[0]);
		}
	}
}

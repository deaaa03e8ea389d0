/*
 * Plays one MIDlet through steps that run in name order, each starting where the previous one left
 * the game. Tests a_ to da_ go through level select, level 0 won with a new best, level 1 lost and
 * retried, and level 1 won again below its record. waitFor polls a Check every 100 ms, and
 * PLAYER_IN holds once a unit is selected. e_scoreRules calls the scoring methods directly under
 * the mutex with hand-set counters. It checks combo factors, the hard multiplier, the level-end
 * bonuses and the unlocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play, one MIDlet through the steps in name order: level select, a level won with a new best, the next
 * one lost and retried, then won below its record.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	@BeforeClass
	public static void start() throws Exception {
		Emu.start("");
		Emu.waitScreen(11);
	}

	/** Waits up to 20 s for the condition to hold. */
	static void waitFor(String what, Check check) throws InterruptedException {
		for (int i = 0; i < 200 && !check.holds(); i++)
			Thread.sleep(100);
		// The check runs once more, so the failure message shows when the last poll also failed.
		assertTrue(what, check.holds());
	}

	interface Check {
		boolean holds();
	}

	static final Check PLAYER_IN = new Check() {
		public boolean holds() {
			// selectedUnit is -1 until the player's unit has been placed.
			return AppTHQDAHC.selectedUnit != -1;
		}
	};

	@Test
	public void a_playLeadsToLevelSelectWhoseFireLoadsTheLevel() throws Exception {
		Emu.key(Emu.FIRE); // Play, the main menu's first entry
		Emu.waitScreen(24);
		assertEquals(0, AppTHQDAHC.currentStage);
		Emu.key(Emu.FIRE);
		Emu.waitScreen(25);
		waitFor("player beamed in", PLAYER_IN);
		assertEquals(10, AppTHQDAHC.mapWidth);
		assertEquals(1, AppTHQDAHC.getTile(0, 0));
		assertEquals(2, AppTHQDAHC.getObject(6, 3)); // the player's slot
		assertEquals(0, AppTHQDAHC.unitKinds[AppTHQDAHC.selectedUnit]);
		waitFor("the script's two enemies", new Check() {
			public boolean holds() {
				return AppTHQDAHC.activeUnits == 3;
			}
		});
	}

	@Test
	public void b_rightTurnsTheAimAndHeldFireKillsAndScores() throws Exception {
		Emu.key(Emu.RIGHT);
		assertTrue(AppTHQDAHC.aimAngle != 0);
		// The key is pressed straight on the canvas and never released, so fire stays held until
		// c_ releases it.
		AppTHQDAHC.pendingCanvas.keyPressed(Emu.FIRE);
		waitFor("an enemy killed", new Check() {
			public boolean holds() {
				return AppTHQDAHC.activeUnits < 3 && AppTHQDAHC.score >= 100;
			}
		});
		assertTrue(AppTHQDAHC.shotCount > 0); // shots fired
	}

	@Test
	public void c_wonLevelShowsResultsUnlocksTheNextAndRecordsItsScore() throws Exception {
		Emu.waitScreen(29); // the script's level-complete, then the results
		// Releases the fire key held since b_.
		AppTHQDAHC.pendingCanvas.keyReleased(Emu.FIRE);
		assertTrue(AppTHQDAHC.getMenuText().startsWith("Escapes "));
		assertTrue(AppTHQDAHC.levelUnlocked[1]);
		assertTrue(AppTHQDAHC.getHighScore(0) > 10000); // kills, base, accuracy and lives x 5000
		Emu.key(Emu.FIRE);
		Emu.waitScreen(5); // a new best: the high score screen shows the total
		assertEquals(AppTHQDAHC.score, AppTHQDAHC.getHighScore(0));
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitScreen(8);
		Emu.key(Emu.FIRE); // Next level
		Emu.waitScreen(25);
		assertEquals(1, AppTHQDAHC.currentStage);
		waitFor("player beamed in", PLAYER_IN);
	}

	@Test
	public void d_losingTheLastLifeEndsInGameOverAndRetry() throws Exception {
		synchronized (AppTHQDAHC.MIDLET_MUTEX) {
			AppTHQDAHC.livesLeft = 1;
			// buildingLastHit is indexed from unit slot 60, the first unit slot.
			AppTHQDAHC.buildingLastHit[AppTHQDAHC.selectedUnit - 60] = -1; // end the beam-in cover
			// With one life left, a hit of 99 ends the last life, so livesLeft drops to 0.
			AppTHQDAHC.reduceHealth(99);
		}
		assertEquals(0, AppTHQDAHC.livesLeft);
		Emu.waitScreen(38); // the game-over banner for 3 s, then the menu
		Thread.sleep(1000);
		// One second in, the game-over banner is still up, since it holds for 3 s before menu 9.
		assertEquals(38, AppTHQDAHC.getScreen());
		Emu.waitScreen(9);
		// A lost level unlocks nothing, so level 2 stays locked.
		assertTrue(!AppTHQDAHC.levelUnlocked[2]);
		Emu.key(Emu.FIRE); // Retry
		Emu.waitScreen(25);
		assertEquals(1, AppTHQDAHC.currentStage);
		waitFor("player beamed in", PLAYER_IN);
		// Retry restores three lives.
		assertEquals(3, AppTHQDAHC.livesLeft);
	}

	@Test
	public void da_levelWonBelowItsRecordSkipsTheHighScoreScreen() throws Exception {
		// A record of Integer.MAX_VALUE cannot be beaten by any total.
		AppTHQDAHC.highScores[1] = Integer.MAX_VALUE;
		Emu.winLevel();
		Emu.key(Emu.FIRE);
		Emu.waitScreen(8); // screen 5 would wait for a key
	}

	@Test
	public void e_scoreRules() throws Exception {
		synchronized (AppTHQDAHC.MIDLET_MUTEX) {
			AppTHQDAHC.comboCount = 3;
			// At combo 3 the factor is 1.4, so a cost of 100 becomes 140.
			assertEquals(140, AppTHQDAHC.getCost(0)); // 100 x 1.4
			AppTHQDAHC.comboCount = 20;
			assertEquals(150, AppTHQDAHC.getCost(-1)); // 50 x 3 (row 10 holds above 10)
			AppTHQDAHC.difficulty = 1;
			AppTHQDAHC.score = 0;
			AppTHQDAHC.showFloatingValue(75, -1, -1); // off the map: no effect slot, paid at once
			// 75 × 1.5 = 112.5, kept as 112.
			assertEquals(112, AppTHQDAHC.score); // 75 x 1.5 on hard
			// finishLevel: base 500 (no escape), accuracy 8/10 = 80% -> 1000, hard lives 2 x 10000
			AppTHQDAHC.currentStage = 3;
			AppTHQDAHC.itemCount = 0;
			AppTHQDAHC.shotCount = 10;
			AppTHQDAHC.shotHits = 8;
			AppTHQDAHC.livesLeft = 2;
			AppTHQDAHC.score = 1000;
			AppTHQDAHC.finishLevel();
			// 1000 + 500 + 1000 + 20000 = 22500: the starting score plus the base, accuracy and
			// lives bonuses. It also becomes stage 3's first record.
			assertEquals(22500, AppTHQDAHC.score);
			assertEquals(22500, AppTHQDAHC.getHighScore(3));
			assertTrue(AppTHQDAHC.newHighScore);
			// an escape costs 100 of the base; level 9 pays the best combo instead
			AppTHQDAHC.itemCount = 2;
			AppTHQDAHC.score = 0;
			AppTHQDAHC.finishLevel();
			assertEquals(-200 + 1000 + 20000, AppTHQDAHC.score);
			// 20800 is below the 22500 recorded a step earlier, so this is no new best.
			assertTrue(!AppTHQDAHC.newHighScore);
			AppTHQDAHC.currentStage = 9;
			AppTHQDAHC.maxCombo = 4;
			AppTHQDAHC.score = 0;
			AppTHQDAHC.finishLevel();
			// At stage 9 the total is the best combo times 100, so 4 gives 400, with no lives or
			// accuracy bonus.
			assertEquals(400, AppTHQDAHC.score);
			// unlocks of a won level (checkProgress): below 16 the next one; 16 completes the game
			// and opens the hard difficulty
			AppTHQDAHC.difficulty = 0;
			AppTHQDAHC.exitReached = true;
			AppTHQDAHC.gameLost = false;
			AppTHQDAHC.tutorialStep = 0;
			AppTHQDAHC.currentStage = 15;
			AppTHQDAHC.checkProgress();
			assertTrue(AppTHQDAHC.levelUnlocked[16] && !AppTHQDAHC.levelUnlocked[18]);
			AppTHQDAHC.currentStage = 16;
			AppTHQDAHC.checkProgress();
			assertTrue(AppTHQDAHC.levelUnlocked[18] && AppTHQDAHC.gameCompleted);
		}
	}
}

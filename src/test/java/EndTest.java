/*
 * Opens every sector with the cheat code, then plays the last two sectors by killing all enemies.
 * It follows the screens shown after each win and checks the completion text. It also checks which
 * items the menu after the results offers. win() asserts the stage index, so sector 17 is stage
 * 16.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The end of the game: the last two sectors, opened with the cheat code *3580#. */
public class EndTest {

	/** Wins the sector that is loading, then Continue from its results; returns on the given screen. */
	static void win(int stage, int afterResults) throws Exception {
		Emu.waitScreen(25);
		assertEquals(stage, AppTHQDAHC.currentStage);
		Emu.winLevel();
		Emu.key(Emu.FIRE);
		Emu.waitScreen(afterResults);
	}

	@Test
	public void firstWinOfSector17ShowsTheCompletionAndTheLastSectorOffersNoNextLevel() throws Exception {
		Emu.start("Enable-Cheats: TRUE\n");
		Emu.waitScreen(11);
		CodesTest.type(13696);
		Emu.key(Emu.FIRE); // Play: the level select on the last open sector, 18
		Emu.waitScreen(24);
		// UP moves the selection from sector 18 back to 17.
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		// Sector 17's first win leads to screen 32, whose text is string 230.
		win(16, 32);
		assertEquals(AppTHQDAHC.getString(230), AppTHQDAHC.getMenuText());
		Emu.key(Emu.FIRE);
		Emu.waitScreen(5); // the first win is a new best too
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitScreen(8);
		assertEquals(39, AppTHQDAHC.getQueueItem(AppTHQDAHC.getCurrentItemId()));
		Emu.key(Emu.FIRE); // Next level: Sector 18, open
		win(17, 5);
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitScreen(8);
		// A single item, Main menu, shows that the last sector offers no next level.
		assertEquals(1, AppTHQDAHC.getQueueSize());
		assertEquals(41, AppTHQDAHC.getQueueItem(AppTHQDAHC.getCurrentItemId()));
		Emu.key(Emu.FIRE); // Main menu
		Emu.waitScreen(11);
	}
}

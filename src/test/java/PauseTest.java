/*
 * Pauses a running first level in three ways: the pause menu, a hide and show of the canvas while
 * that menu is up, and the host's pauseApp. The game clock from getPosA is the measure. frozen
 * samples clock and units one second apart, and ranOnlyInPlaySince compares the clock with
 * getTicks. Each test calls play, which starts a level from the main menu or just waits for play
 * screen 25 if a level already runs. So the tests need no fixed order, although the restart test
 * ends on the main menu.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pause and resume of a level: the pause menu (screen 21: Help, Resume, Restart, Sound, Main menu), the
 * host's hide/show and pauseApp.
 */
public class PauseTest {
	@BeforeClass
	public static void start() throws Exception {
		Emu.start("");
		Emu.waitScreen(11);
	}

	/** From the main menu (or in play) to a level running for a while. */
	static void play() throws Exception {
		if (AppTHQDAHC.getScreen() == 11) {
			Emu.key(Emu.FIRE); // Play
			Emu.waitScreen(24);
			Emu.key(Emu.FIRE); // the first level
		}
		Emu.waitScreen(25);
		// Lets the level run so the clock is well above its start; the restart test needs it to
		// drop below that reading.
		Thread.sleep(2500);
	}

	static String game() {
		synchronized (AppTHQDAHC.MIDLET_MUTEX) {
			// All values are read together under the MIDlet's mutex, so one call gives one
			// snapshot to compare.
			return AppTHQDAHC.getPosA() + " " + AppTHQDAHC.getPosB() + Arrays.toString(AppTHQDAHC.unitX)
					+ Arrays.toString(AppTHQDAHC.unitY);
		}
	}

	/** The game clocks and units do not change for a second; returns the game clock. */
	static int frozen() throws Exception {
		String before = game();
		Thread.sleep(1000);
		assertEquals(before, game());
		return AppTHQDAHC.getPosA();
	}

	/** The game clock has run only while screen 25 was on since it stood at t. */
	static void ranOnlyInPlaySince(int t) {
		synchronized (AppTHQDAHC.MIDLET_MUTEX) {
			// With t = 5000 and getTicks() = 700, the clock must read between 5550 and 5850, a
			// slack of 150 either way.
			assertEquals(t + AppTHQDAHC.getTicks(), AppTHQDAHC.getPosA(), 150);
		}
	}

	static void select(int position) throws Exception {
		// Moves down with no limit, so the position must exist in the current list.
		while (AppTHQDAHC.getCurrentItemId() != position)
			Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
	}

	@Test
	public void pauseMenuFreezesTheGameEvenOverAHideAndResumeContinuesIt() throws Exception {
		play();
		Emu.key(Emu.SOFT_RIGHT); // Menu
		assertEquals(21, AppTHQDAHC.getScreen());
		int t = frozen();
		AppTHQDAHC.pendingCanvas.hideNotify();
		AppTHQDAHC.pendingCanvas.showNotify();
		// The bar appears even though the pause menu was already up. The left soft key then
		// removes it without leaving screen 21.
		assertTrue(AppTHQDAHC.isPaused()); // the Paused / Resume bar
		Emu.key(Emu.SOFT_LEFT);
		assertFalse(AppTHQDAHC.isPaused());
		assertEquals(21, AppTHQDAHC.getScreen());
		Thread.sleep(1000);
		select(0); // Help: the topics; the second one's page, and Back to the topics and the pause menu
		assertEquals(37, AppTHQDAHC.getScreen());
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertEquals(47, AppTHQDAHC.getScreen());
		assertEquals(AppTHQDAHC.getString(57), AppTHQDAHC.getMenuText());
		Emu.key(Emu.SOFT_RIGHT);
		assertEquals(37, AppTHQDAHC.getScreen());
		Emu.key(Emu.SOFT_RIGHT);
		assertEquals(21, AppTHQDAHC.getScreen());
		select(1); // Resume
		Emu.waitScreen(25);
		Thread.sleep(500);
		ranOnlyInPlaySince(t);
	}

	@Test
	public void pauseAppDuringPlayFreezesTheGameUntilTheBarResumesIt() throws Exception {
		play();
		AppTHQDAHC.midlet.pauseApp();
		assertTrue(AppTHQDAHC.isPaused());
		int t = frozen();
		Emu.key(Emu.FIRE); // only the left soft key leaves the bar
		assertTrue(AppTHQDAHC.isPaused());
		long resumed = System.currentTimeMillis();
		Emu.key(Emu.SOFT_LEFT);
		assertFalse(AppTHQDAHC.isPaused());
		Thread.sleep(500);
		// It counts from the frame before the key (a frame or two of slack), not from the pause.
		int ran = AppTHQDAHC.getPosA() - t;
		// For example, 500 ms after the key, ran must be above 0 and at most about 750, so the
		// frozen second was not counted.
		assertTrue(ran > 0 && ran <= System.currentTimeMillis() - resumed + 250);
	}

	@Test
	public void restartReloadsTheLevelAndQuitGoesToTheMainMenuBehindConfirms() throws Exception {
		play();
		int t = AppTHQDAHC.getPosA();
		Emu.key(Emu.SOFT_RIGHT);
		select(2); // Restart
		assertEquals(27, AppTHQDAHC.getScreen());
		Emu.key(Emu.FIRE); // Yes
		Emu.waitScreen(25);
		assertEquals(4, AppTHQDAHC.levelStage);
		// The restart sets the clock back below the value t read before the menu.
		assertTrue(AppTHQDAHC.getPosA() < t);
		Emu.key(Emu.SOFT_RIGHT);
		select(4); // Main menu
		// Main menu from the pause menu asks first on screen 20, and No returns to 21.
		assertEquals(20, AppTHQDAHC.getScreen());
		Emu.key(Emu.SOFT_RIGHT); // No
		assertEquals(21, AppTHQDAHC.getScreen());
		select(4);
		Emu.key(Emu.FIRE); // Yes
		Emu.waitScreen(11);
		// levelStage goes from 4 after the reload to 1 once the main menu is back.
		assertEquals(1, AppTHQDAHC.levelStage);
	}
}

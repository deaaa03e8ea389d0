/*
 * Walks the main menu's entries and their submenus on one MIDlet started with no manifest extras.
 * The tests run in name order because each one starts from the main menu left by the one before,
 * and the last one exits the MIDlet. back presses the right soft key and waits for the given
 * screen; MenuChoiceTest uses it too.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus reached from the main menu (screen 11); each test starts and ends there, exit last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Emu.start("");
		Emu.waitScreen(11);
	}

	static void back(int screen) throws Exception {
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitScreen(screen);
	}

	@Test
	public void aMainMenuWrapsAndEachEntryLeadsToItsScreenAndBack() throws Exception {
		assertEquals(5, AppTHQDAHC.getQueueSize()); // no game-link entry without GameLinkEnabled
		// With five entries, up from the first wraps to position 4, and down from there wraps back
		// to 0.
		Emu.key(Emu.UP);
		assertEquals(4, AppTHQDAHC.getCurrentItemId());
		Emu.key(Emu.DOWN);
		assertEquals(0, AppTHQDAHC.getCurrentItemId());
		// Each pair is an item id and the screen it opens. After each Back, the highlight must
		// stay on the entry just chosen, so the i-th pair leaves position i selected.
		int[][] entries = { { 12, 24 }, { 20, 24 }, { 23, 37 }, { 28, 2 }, { 38, 15 } };
		for (int i = 0; i < entries.length; i++) {
			Emu.choose(entries[i][0]);
			Emu.waitScreen(entries[i][1]);
			back(11);
			assertEquals(i, AppTHQDAHC.getCurrentItemId());
		}
	}

	@Test
	public void bHelpPagesFollowTheTopicAndAboutShowsTheVersion() throws Exception {
		Emu.choose(23);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.waitScreen(47);
		assertEquals(AppTHQDAHC.getString(57), AppTHQDAHC.getMenuText());
		back(37);
		// Back from the page returns to the topic list with the second topic, index 1, still
		// selected.
		assertEquals(1, AppTHQDAHC.getListSelection());
		back(11);
		Emu.choose(38);
		assertEquals("Version 1.0.0", AppTHQDAHC.getMenuText());
		back(11);
	}

	@Test
	public void cOptionsToggleSoundAndOfferHardOnlyOnceCompleted() throws Exception {
		Emu.choose(28);
		Emu.choose(26);
		assertFalse(AppTHQDAHC.isSoundOn());
		Emu.choose(26);
		assertTrue(AppTHQDAHC.isSoundOn());
		Emu.choose(32);
		assertEquals(1, AppTHQDAHC.getQueueSize()); // Normal only
		back(2);
		// The game is marked complete directly, holding the mutex that the MIDlet's threads share,
		// so that Hard is offered.
		synchronized (AppTHQDAHC.MIDLET_MUTEX) {
			AppTHQDAHC.markCompleted();
		}
		Emu.choose(32);
		Emu.choose(43);
		Emu.waitScreen(2);
		assertEquals(1, AppTHQDAHC.difficulty);
		back(11);
	}

	@Test
	public void dResetProgressAsksAndUnwindsToTheOptions() throws Exception {
		// Hard is set first. Back from confirm screen 36 must then leave it at 1, and Yes must
		// bring it to 0.
		AppTHQDAHC.difficulty = (byte) 1;
		Emu.choose(28);
		Emu.choose(27);
		assertEquals(36, AppTHQDAHC.getScreen());
		back(2);
		assertEquals(1, AppTHQDAHC.difficulty);
		Emu.choose(27);
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitScreen(2); // through 19 (reset + save): changeScreen unwinds the back-links to 2
		int[] links = (int[]) Emu.field("backLinks");
		// The back-links of 19 and 36 are cleared while the one from 2 still points to the main
		// menu, which the final back(11) relies on.
		assertEquals("0 0 11", links[19] + " " + links[36] + " " + links[2]);
		assertEquals(0, AppTHQDAHC.difficulty);
		back(11);
	}

	@Test
	public void zExitAsksAndNoReturns() throws Exception {
		// On the main menu the right soft key opens the exit confirm, screen 26, instead of going
		// back.
		Emu.key(Emu.SOFT_RIGHT);
		assertEquals(26, AppTHQDAHC.getScreen());
		back(11);
		Emu.key(Emu.SOFT_RIGHT);
		Emu.key(Emu.SOFT_LEFT);
		assertEquals(0, AppTHQDAHC.getScreen()); // exitApp: destroyApp, notifyDestroyed
	}
}

/*
 * Both tests share one MIDlet, opened on the main menu after English is picked at first start. One
 * test follows the game-link entry into its advert and back. The other opens the language menu
 * from the options, checks that the list wraps and stores German, then reads the stored byte from
 * the "dahcla" record store. Both tests end on the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu with GameLinkEnabled and two languages offered: the game-link entry and the language menu. */
public class MenuChoiceTest {
	@BeforeClass
	public static void start() throws Exception {
		// The English GameLinkName here is the text that statusText must show later.
		Emu.start("Multi-Language-Options: en,de\nGameLinkEnabled: TRUE\nGameLinkName-en: Extra games\n");
		Emu.waitScreen(1); // first start: the language menu
		Thread.sleep(1000);
		Emu.key(Emu.FIRE); // English
		Emu.waitScreen(11);
	}

	@Test
	public void gameLinkEntryShowsItsNameAndLeadsToTheAdvert() throws Exception {
		assertEquals(34, AppTHQDAHC.getQueueItem(4)); // condition 3 holds: the entry is listed
		assertEquals(AppTHQDAHC.getString(46), AppTHQDAHC.getQueueLabel(4)); // drawn as statusText
		assertEquals("Extra games", AppTHQDAHC.statusText);
		Emu.choose(34);
		assertEquals(42, AppTHQDAHC.getScreen()); // loading the advert
		Emu.waitScreen(44);
		assertTrue(AppTHQDAHC.hasAdvertImage());
		Emu.key(Emu.FIRE);
		assertEquals(11, AppTHQDAHC.getScreen());
		assertFalse(AppTHQDAHC.hasAdvertImage());
	}

	@Test
	public void languageMenuWrapsAndStoresTheChoice() throws Exception {
		Emu.choose(28);
		Emu.choose(33); // listed only with a language choice (condition 10)
		Emu.key(Emu.SOFT_RIGHT); // Exit: through 12 back, as a first start's back-link would be 49
		Emu.waitScreen(2);
		Emu.choose(33); // the choice below is loaded although 12 just ran with the same flags
		assertEquals(1, AppTHQDAHC.getScreen());
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		// With two entries, two moves down from the second entry wrap back to index 0, and one
		// move up then lands on index 1, German.
		assertEquals(0, AppTHQDAHC.getLanguageIndex());
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		Emu.waitScreen(2); // through 12, the reload
		assertEquals("de", AppTHQDAHC.getCurrentLang());
		assertEquals("Options", AppTHQDAHC.getString(40)); // read again, from /de
		// The store is opened without creating it, so the test fails if nothing was stored. Record
		// 1 must hold 1, the index of "de" in the offered list.
		RecordStore store = RecordStore.openRecordStore("dahcla", false);
		assertArrayEquals(new byte[] { 1 }, store.getRecord(1));
		store.closeRecordStore();
		MenuTest.back(11);
	}
}

/*
 * With a fresh home directory and two offered languages, picks the second language in the
 * first-start menu and checks its strings. It then restarts the MIDlet with the same home and
 * expects the main menu without the language menu ever showing again.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Two languages offered and no stored choice: the start shows the language menu (initLanguage). */
public class FirstStartTest {
	static final String LANGUAGES = "Multi-Language-Options: en,de\n";

	@Test
	public void languageMenuFirstThenTheBootGoesOnInTheChoiceWhichTheNextStartKeeps() throws Exception {
		Emu.home = new File("target", "home" + System.currentTimeMillis()); // no records yet
		Emu.start(LANGUAGES);
		Emu.waitScreen(1);
		Thread.sleep(1000); // thread 0 has read the tables
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.waitScreen(11); // reload 12, action 62, boot loading 3
		assertEquals("de", AppTHQDAHC.getCurrentLang());
		assertEquals("Options", AppTHQDAHC.getString(40)); // read from /de
		Emu.restart(LANGUAGES);
		// Polls for up to 20 s. Screen 1 at any poll fails the test, because the stored choice
		// must skip the menu.
		for (int i = 0; i < 200 && !Emu.field("currentScreen").equals(11); i++) {
			assertNotEquals(1, Emu.field("currentScreen"));
			Thread.sleep(100);
		}
		assertEquals("de", Emu.field("currentLang"));
	}
}

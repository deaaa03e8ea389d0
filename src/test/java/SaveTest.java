/*
 * One test runs the MIDlet three times on a fresh home directory. It checks the first-start
 * defaults, then makes changes through the options and expects a restart to restore them. Finally
 * it resets progress and expects another restart to give the defaults back, all but the language.
 * Screens and items are read through Emu.field by name. state joins every saved value into one
 * string, so a single comparison covers them all.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Record stores "dahcla" (language) and "dahcgd" (sound, progress, best scores, difficulty, completion)
 * across restarts of the MIDlet. Keys go through the emulator's display, so they reach a restarted MIDlet.
 */
public class SaveTest {
	static final String TWO_LANGUAGES = "Multi-Language-Options: en,de\n";

	static void press(int keyCode) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		// The pauses give the MIDlet time to handle the press and the release before the next key.
		Thread.sleep(150);
		display.keyReleased(keyCode);
		Thread.sleep(250);
	}

	/** Moves the list to the item (by id) and activates it. */
	static void choose(int item) throws Exception {
		// Moves down at most ten times; if the item is never reached, whatever is highlighted gets
		// activated.
		for (int i = 0; i < 10 && item() != item; i++)
			press(Emu.DOWN);
		press(Emu.FIRE);
	}

	static int item() throws Exception {
		int screen = (Integer) Emu.field("currentScreen");
		// The current screen's selection indexes queueItems, giving the id of the highlighted
		// item.
		return ((int[]) Emu.field("queueItems"))[((int[]) Emu.field("screenSelection"))[screen]];
	}

	static void waitScreen(int screen) throws Exception {
		for (int i = 0; i < 200 && !Emu.field("currentScreen").equals(screen); i++)
			Thread.sleep(100);
		assertEquals(screen, Emu.field("currentScreen"));
	}

	/** Language, sound on (isSoundOn), unlocked and cleared levels, best scores, difficulty, completion. */
	static String state() throws Exception {
		// Sound counts as on only when it is active and its level is above 0.
		return Emu.field("languageIndex") + " " + (Emu.field("soundActive").equals(true) && (Integer) Emu.field("soundLevel") > 0) + " "
				+ Arrays.toString((boolean[]) Emu.field("levelUnlocked")) + Arrays.toString((boolean[]) Emu.field("perfectLevels"))
				+ Arrays.toString((int[]) Emu.field("highScores")) + " " + Emu.field("difficulty") + " "
				+ Emu.field("gameCompleted");
	}

	@Test
	public void firstStartDefaultsThenSavedStateAndResetSurviveRestarts() throws Exception {
		Emu.home = new File("target", "home" + System.currentTimeMillis()); // no records yet
		Locale.setDefault(Locale.ENGLISH);                                  // the device's language
		Emu.start(TWO_LANGUAGES);
		waitScreen(1);                // no stored choice: the language menu
		Thread.sleep(1000);
		press(Emu.FIRE);              // English
		waitScreen(11);
		String defaults = state();
		boolean[] unlocked = new boolean[36];
		unlocked[0] = true;
		assertArrayEquals(unlocked, AppTHQDAHC.levelUnlocked);
		assertArrayEquals(new int[36], AppTHQDAHC.highScores);
		// The defaults are language index 0, sound on, difficulty 0 and not completed.
		assertTrue(defaults, defaults.startsWith("0 true ") && defaults.endsWith("] 0 false"));

		// what winning level 0 (best score 1234) and the last level (hard unlocked) leave
		AppTHQDAHC.levelUnlocked[1] = AppTHQDAHC.perfectLevels[0] = true;
		AppTHQDAHC.highScores[0] = 1234;
		AppTHQDAHC.markCompleted();
		choose(28);                   // Options
		choose(32);                   // Difficulty: Hard (open once completed)
		choose(43);
		waitScreen(2);
		choose(26);                   // Sound: off
		choose(33);                   // Language: Deutsch, saved at once
		waitScreen(1);
		press(Emu.DOWN);
		press(Emu.FIRE);
		waitScreen(2);
		press(Emu.SOFT_RIGHT);        // Back: the options are saved
		waitScreen(11);
		String saved = state();
		// After the changes: language 1, sound off, difficulty 1 and completed.
		assertTrue(saved, saved.startsWith("1 false ") && saved.endsWith(" 1 true"));
		Emu.restart(TWO_LANGUAGES);
		waitScreen(11);
		assertEquals(saved, state());

		choose(28);                   // Options, Reset progress: Yes
		choose(27);
		press(Emu.SOFT_LEFT);
		waitScreen(2);
		Emu.restart(TWO_LANGUAGES);
		waitScreen(11);
		// The reset restores the defaults except the language. replaceFirst swaps the leading
		// language index 0 for the stored 1.
		assertEquals(defaults.replaceFirst("0", "1"), state());
	}
}

/*
 * Runs the game in MicroEmulator's headless host inside the test JVM. It writes a temporary
 * descriptor and passes it on the command line. The test reaches the game through its static
 * fields and the canvas in AppTHQDAHC.pendingCanvas. Every wait polls in steps of 100 ms with a
 * fixed upper bound, and a screen wait fails with the screen it found. restart() drops the system
 * class loader option, so the new instance gets its own statics, which only field() can read.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host inside this JVM (the system class
 * loader, so the game's static fields are the ones a test reads) and drives it through its canvas.
 * Each test class runs in a JVM of its own (see the surefire settings in pom.xml).
 */
public class Emu {
	/**
	 * Raw key codes, delivered to the canvas as they are in full-screen mode.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Where record stores live: null keeps them in memory; a directory keeps them in files under it (it
	 * becomes user.home), so that restart() finds them. Set it before start().
	 */
	static File home;

	/**
	 * Starts the MIDlet with the descriptor's properties plus the given lines ("Name: value\n"); a later
	 * line overrides an earlier one.
	 */
	static void start(String extraProperties) throws Exception {
		if (home != null)
			System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		// The system class loader makes the MIDlet's static fields the same ones the test classes
		// see.
		Headless.main(new String[] { "--rms", home == null ? "memory" : "file", "--appclassloader", "system",
				"--propertiesjad", jad(extraProperties), "AppTHQDAHC" });
	}

	static String jad(String extraProperties) throws Exception {
		// A new temporary descriptor for each start, deleted when the JVM exits.
		File jad = File.createTempFile("dahc", ".jad");
		jad.deleteOnExit();
		Writer w = new FileWriter(jad);
		// The extra lines are written last, which is why a later line overrides an earlier one.
		w.write("MIDlet-1: DAHC,,AppTHQDAHC\nMIDlet-Name: DAHC\nMIDlet-Vendor: DAHC\nMIDlet-Version: 1.0.0\n"
				+ "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
				+ "Multi-Language-Options: en\n" + extraProperties);
		w.close();
		return jad.getPath();
	}

	/**
	 * Closes the MIDlet (destroyApp) and starts it again over the same record stores, as a new VM would:
	 * in MicroEmulator's own class loader, so the game's statics start fresh (read them with field()).
	 * Needs home.
	 */
	static void restart(String extraProperties) throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
		// File record stores and no --appclassloader option, so the stores written before the
		// restart are found and the statics are fresh.
		Headless.main(new String[] { "--rms", "file", "--propertiesjad", jad(extraProperties), "AppTHQDAHC" });
	}

	/** A static field of the running MIDlet: after restart(), of the restarted one. */
	static Object field(String name) throws Exception {
		// Looked up through the running MIDlet's own class, not through AppTHQDAHC as compiled
		// into the test.
		Field f = MIDletBridge.getCurrentMIDlet().getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Starts the MIDlet and plays Sector 1 from the main menu; waits until the player is in. */
	static void startFirstLevel() throws Exception {
		start("");
		waitScreen(11);
		key(FIRE);
		waitScreen(24);
		key(FIRE);
		waitScreen(25);
		// Polls up to 10 s for a selected unit; it returns without error if none appears.
		for (int i = 0; i < 100 && AppTHQDAHC.selectedUnit == -1; i++)
			Thread.sleep(100);
	}

	/** Waits up to 20 s for the screen machine to show the given screen. */
	static void waitScreen(int screen) throws InterruptedException {
		// 200 polls of 100 ms make the 20 s limit.
		for (int i = 0; i < 200 && AppTHQDAHC.getScreen() != screen; i++)
			Thread.sleep(100);
		if (AppTHQDAHC.getScreen() != screen)
			throw new AssertionError("screen " + AppTHQDAHC.getScreen() + " instead of " + screen);
	}

	/** Kills each enemy as it comes (killUnit, as a strike does) until the level ends; waits for the results. */
	static void winLevel() throws InterruptedException {
		for (int t = 0; t < 300 && AppTHQDAHC.getScreen() == 25; t++) {
			// Holding the game's mutex keeps the frame loop from running while units are killed.
			synchronized (AppTHQDAHC.MIDLET_MUTEX) {
				// Scans slots 60 to 89, skipping the selected unit and slots whose kind is not
				// positive.
				for (int i = 60; i < 90; i++)
					if (i != AppTHQDAHC.selectedUnit && AppTHQDAHC.unitKinds[i] > 0)
						AppTHQDAHC.killUnit(i);
			}
			Thread.sleep(100);
		}
		waitScreen(29);
	}

	/** Presses and releases a key on the game's canvas, then lets a few frames run. */
	static void key(int keyCode) throws InterruptedException {
		GameCanvas canvas = AppTHQDAHC.pendingCanvas;
		canvas.keyPressed(keyCode);
		// The key stays down for 150 ms before release, and 250 ms pass afterwards before the next
		// key.
		Thread.sleep(150);
		canvas.keyReleased(keyCode);
		Thread.sleep(250);
	}

	/** Moves the selection to the item (by id) and fires it. */
	static void choose(int item) throws Exception {
		// At most 8 DOWN presses; if the item is not reached, whatever is selected is fired.
		for (int i = 0; i < 8 && AppTHQDAHC.getQueueItem(AppTHQDAHC.getCurrentItemId()) != item; i++)
			key(DOWN);
		key(FIRE);
	}
}

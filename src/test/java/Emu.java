import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host inside this JVM (the system class
 * loader, so the game's static fields are the ones a test reads) and drives it through its canvas.
 * Each test class runs in a JVM of its own (see the surefire settings in pom.xml).
 */
public class Emu {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Starts the MIDlet with the descriptor's properties plus the given lines ("Name: value\n"). */
	static void start(String extraProperties) throws Exception {
		File jad = File.createTempFile("dahc", ".jad");
		jad.deleteOnExit();
		Writer w = new FileWriter(jad);
		w.write("MIDlet-1: DAHC,,AppTHQDAHC\nMIDlet-Name: DAHC\nMIDlet-Vendor: DAHC\nMIDlet-Version: 1.0.0\n"
				+ "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
				+ "Multi-Language-Options: en\n" + extraProperties);
		w.close();
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
				jad.getPath(), "AppTHQDAHC" });
	}

	/** Waits up to 20 s for the screen machine to show the given screen. */
	static void waitScreen(int screen) throws InterruptedException {
		for (int i = 0; i < 200 && AppTHQDAHC.getScreen() != screen; i++)
			Thread.sleep(100);
		if (AppTHQDAHC.getScreen() != screen)
			throw new AssertionError("screen " + AppTHQDAHC.getScreen() + " instead of " + screen);
	}

	/** Presses and releases a key on the game's canvas, then lets a few frames run. */
	static void key(int keyCode) throws InterruptedException {
		GameCanvas canvas = AppTHQDAHC.pendingCanvas;
		canvas.keyPressed(keyCode);
		Thread.sleep(150);
		canvas.keyReleased(keyCode);
		Thread.sleep(250);
	}
}

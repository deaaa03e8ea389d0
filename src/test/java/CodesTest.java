/*
 * Drives the typed codes through the real key path of a running emulator. A code value becomes
 * '*', one key for each hex digit, and '#'. The cheat test rewrites Enable-Cheats in the
 * emulator's descriptor and makes the game read it again. The check test compares the report of
 * the shipped check data with that of a temporary file.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Codes typed as *digits#: cheats (Enable-Cheats) and the string check. */
public class CodesTest {

	/** Types a code value the way handleKeyInput packs it: one digit key per hex nibble. */
	static void type(int code) throws Exception {
		Emu.key('*');
		// Example: 13696 is 0x3580, so the keys are 3, 5, 8, 0; 1927 is 0x787.
		for (char c : Integer.toHexString(code).toCharArray())
			Emu.key(c);
		Emu.key('#');
	}

	/** Sets Enable-Cheats in the running descriptor and lets the game read it again. */
	static void cheats(String value) throws Exception {
		// The descriptor is kept in a private field of the emulator, reached by reflection.
		Field jad = Common.class.getDeclaredField("jad");
		jad.setAccessible(true);
		((Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes().putValue("Enable-Cheats", value);
		AppTHQDAHC.readCheatFlag();
	}

	@BeforeClass
	public static void start() throws Exception {
		Emu.start(""); // no Enable-Cheats: the start reads it as off
		Emu.waitScreen(11);
	}

	@Test
	public void cheatsActOnlyWithEnableCheatsTrue() throws Exception {
		type(13696); // handleCommand: marks levels 0-17 open
		assertEquals(false, AppTHQDAHC.levelUnlocked[17]);
		cheats("true");
		type(13696);
		// The lower-case value does not enable cheats; only "TRUE" makes the code act.
		assertEquals(false, AppTHQDAHC.levelUnlocked[17]);
		cheats("TRUE");
		type(13696);
		assertEquals(true, AppTHQDAHC.levelUnlocked[17]);
	}

	@Test
	public void stringCheckReportsStringsTooLargeForTheirBox() throws Exception {
		Field report = AppTHQDAHC.class.getDeclaredField("checkReport");
		report.setAccessible(true);
		type(1927); // runChecks: the shipped strings fit
		// An empty report means no string failed the check.
		assertEquals("", report.get(null));
		type(1927); // the same code hides the report
		// A second entry of the code sets the report back to null.
		assertEquals(null, report.get(null));
		// A /$check of the test's own, ahead of the shipped one on the class path.
		File file = new File(new File(CodesTest.class.getResource("CodesTest.class").toURI()).getParent(), "$check");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeShort(57); // id, width, height limits, main and alt font, mode 1 (wrapped): fits
		out.writeShort(240); out.writeShort(304); out.writeShort(0x101); out.writeByte(1);
		out.writeShort(10); // "Game over" on one line of 20 px at most: too wide
		out.writeShort(20); out.writeShort(0); out.writeShort(0); out.writeByte(0);
		// -1 ends the list of entries.
		out.writeShort(-1);
		out.close();
		try {
			type(1927);
		} finally {
			// Deleted in finally, so later runs read the shipped data even if the code throws.
			file.delete();
		}
		// Only entry 10 is reported; entry 57 passed.
		assertEquals("10:1", report.get(null));
	}
}

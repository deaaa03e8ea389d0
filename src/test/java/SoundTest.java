/*
 * Drives the running MIDlet through screen changes, the sound option, pause and resume, volume
 * changes and a device event, then reads the app's private static currentPlayer and currentSound
 * by reflection to check which player is open and its state. All tests share one emulator and the
 * app's static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sound through MicroEmulator's MMAPI. Without an audio device its MIDI player reaches STARTED but
 * plays nothing and sends no events, so the player's state is what is checked.
 */
public class SoundTest {
	@BeforeClass
	public static void start() throws Exception {
		// Starts the emulator once for the class and waits for screen 11, so changeScreen is only
		// called after startup has finished.
		Emu.start("");
		Emu.waitScreen(11);
	}

	/**
	 * getDeclaredField finds only fields declared on c itself. Passing null for o reads a static
	 * field.
	 */
	static Object field(Class c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Player player() throws Exception {
		return (Player) field(AppTHQDAHC.class, null, "currentPlayer");
	}

	static int sound() throws Exception {
		return ((Integer) field(AppTHQDAHC.class, null, "currentSound")).intValue();
	}

	/** Enters a screen as the screen machine does, sound on or off, and lets it draw. */
	static void enter(int screen, boolean soundOn) throws Exception {
		Method m = AppTHQDAHC.class.getDeclaredMethod("changeScreen", int.class, boolean.class);
		m.setAccessible(true);
		// Holding the app's mutex means no code that locks MIDLET_MUTEX can run between setting
		// the sound flag and the screen change.
		synchronized (AppTHQDAHC.MIDLET_MUTEX) {
			AppTHQDAHC.setSoundEnabled(soundOn);
			m.invoke(null, new Object[] { screen, false });
		}
		// The wait is fixed because a silent player sends no events that could signal the screen
		// is done.
		Thread.sleep(1500);
	}

	@Test
	public void screenSoundStartsItsPlayerOnlyWithSoundOn() throws Exception {
		enter(38, true); // game-over banner: table 0 sound 3
		assertEquals(3, sound());
		assertEquals(Player.STARTED, player().getState());
		// Moving to another screen first makes the second entry to 38 a real change, this time
		// with sound off.
		enter(11, true);
		enter(38, false);
		assertNull(player());
	}

	@Test
	public void soundOptionPauseVolumeAndDeviceEventsStopAndRestartTheLoopingTitle() throws Exception {
		enter(11, true);
		AppTHQDAHC.startTitleSound();
		Player title = player();
		assertEquals(0, sound());
		Emu.choose(28); // Options, then its first item Sound: off
		Emu.key(Emu.FIRE);
		assertNull(player());
		assertEquals(Player.CLOSED, title.getState());
		Emu.key(Emu.FIRE); // on again: the looping title restarts
		assertEquals(Player.STARTED, player().getState());
		AppTHQDAHC.midlet.pauseApp(); // as when the host hides the MIDlet
		assertNull(player());
		Emu.key(Emu.SOFT_LEFT); // Resume on the pause bar
		assertEquals(Player.STARTED, player().getState());
		assertEquals(0, sound());
		AppTHQDAHC.setMusicState(0); // the saved volume byte (loadVolume): 0 silences
		assertNull(player());
		assertEquals(0, AppTHQDAHC.currentSoundVolume());
		AppTHQDAHC.setMusicState(3);
		assertEquals(3, AppTHQDAHC.currentSoundVolume());
		title = player();
		assertEquals(Player.STARTED, title.getState());
		// The emulator player keeps its listeners in vListeners, so this checks that the app
		// registered itself.
		Vector listeners = (Vector) field(title.getClass(), title, "vListeners");
		assertTrue(listeners.contains(AppTHQDAHC.midlet));
		((PlayerListener) listeners.get(0)).playerUpdate(title, "deviceAvailable", null);
		assertNotSame(title, player());
		assertEquals(Player.STARTED, player().getState());
	}
}

/*
 * Launches the app, checks that the splash screen 10 has images in slots 1 and 2, then moves the
 * main-menu selection down and up and selects with FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startReachesMainMenuWhichTakesKeys() throws Exception {
		Emu.start("");
		Emu.waitScreen(10);
		Object[] splash = (Object[]) Emu.field("imageHolder");
		assertTrue(splash[1] != null && splash[2] != null);
		Emu.waitScreen(11);
		int first = AppTHQDAHC.getCurrentItemId();
		Emu.key(Emu.DOWN);
		assertNotEquals(first, AppTHQDAHC.getCurrentItemId());
		// the moved selection was drawn: refreshText keeps the row it drew last in drawnSelection
		assertEquals(AppTHQDAHC.getCurrentItemId(), AppTHQDAHC.drawnSelection);
		Emu.key(Emu.UP);
		assertEquals(first, AppTHQDAHC.getCurrentItemId());
		// The selection is back on the first item, and FIRE must leave screen 11.
		Emu.key(Emu.FIRE);
		assertNotEquals(11, AppTHQDAHC.getScreen());
	}
}

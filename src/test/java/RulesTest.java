/*
 * Starts the first level once and waits for the player and the script's two enemies. The tests
 * then call game methods directly, in name order: a failing string stream, the text helpers and
 * bottom-aligned drawing, entity placement and collision, the effect and group tables when full,
 * and the special activation. set writes private static fields through reflection. State is
 * changed under the MIDlet's mutex and put back afterward, so later tests find the level as it
 * was.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules the jobs rest on, in a running first level: the string stream and text, entity placement
 * and collision, notices and script spawns with full tables, the special activation.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
	static final Object LOCK = AppTHQDAHC.MIDLET_MUTEX;

	@BeforeClass
	public static void start() throws Exception {
		Emu.startFirstLevel();
		// Waits up to 20 s with no assertion, so a slow start shows up in the tests themselves.
		for (int i = 0; i < 200 && AppTHQDAHC.activeUnits < 3; i++) // the player and the script's two
			Thread.sleep(100);
	}

	static void set(String name, Object value) throws Exception {
		Field f = AppTHQDAHC.class.getDeclaredField(name);
		f.setAccessible(true);
		// The target is null because the fields are static.
		f.set(null, value);
	}

	@Test(timeout = 20000)
	public void a_aStringStreamThatFailsEndsTheLoading() throws Exception {
		synchronized (LOCK) {
			set("currentLang", "xx"); // no such resource: every read fails
			AppTHQDAHC.loaderStream = null;
			AppTHQDAHC.openStringStream();
			// On a failed read, readNextString returns true, ending the loading, and leaves
			// loaderStream null.
			assertTrue(AppTHQDAHC.readNextString());
			assertNull(AppTHQDAHC.loaderStream);
			set("currentLang", "en");
		}
	}

	@Test
	public void b_textFieldsEscapesAndBottomAlignment() throws Exception {
		// Field 1 of "en,x" split on commas is "x".
		assertEquals("x", AppTHQDAHC.splitPart("en,x", 1, ','));
		assertEquals("\u8a9e!", AppTHQDAHC.decodeUnicodeEscapes("\\u8a9e!"));
		// bottom-aligned text stays in its box (rows 100 to 159)
		Image image = Image.createImage(240, 200);
		Graphics g = image.getGraphics();
		g.setColor(0);
		// The box is x 0, y 100, 240 wide and 60 high, and 32 is Graphics.BOTTOM.
		AppTHQDAHC.drawText(g, 0, 100, 240, 60, "Bottom", 0, 0, 32);
		int[] rgb = new int[240 * 200];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 200);
		int top = 200, bottom = -1;
		// Any non-white pixel counts as drawn text, and its row is index / 240; for example, pixel
		// 24300 is on row 101.
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xffffff) != 0xffffff) {
				top = Math.min(top, i / 240);
				bottom = Math.max(bottom, i / 240);
			}
		// Because top starts at 200 and bottom at -1, bottom >= top also proves that something was
		// drawn.
		assertTrue(top + ".." + bottom, top >= 100 && bottom < 160 && bottom >= top);
	}

	@Test
	public void c_placementCollisionAndFullTables() throws Exception {
		synchronized (LOCK) {
			// s is 10 converted to world units, the step for every size below.
			int s = AppTHQDAHC.toWorld(10);
			// a static taller than wide, its bottom edge past the map's: its box still reaches in
			int tall = AppTHQDAHC.createStatic(23, s, 4 * s, s, AppTHQDAHC.worldHeight + 2 * s);
			assertTrue(tall != -1);
			AppTHQDAHC.removeEntity(tall);
			// a shot beside a static, its last step of 3s ending there: the box half a step back
			// overlaps the static
			int wall = AppTHQDAHC.createStatic(23, s, s, 2 * s, 2 * s);
			int shot = AppTHQDAHC.spawnEffect(68, 1, 4 * s, 2 * s, -1, -1, -1, -1, -1);
			AppTHQDAHC.placeEntity(shot, 4 * s, 2 * s, s, s);
			Field lastDx = AppTHQDAHC.class.getDeclaredField("lastDx");
			lastDx.setAccessible(true);
			((int[]) lastDx.get(null))[shot] = 3 * s;
			boolean hit = AppTHQDAHC.isCollidingWithAny(shot);
			if (!hit)
				AppTHQDAHC.removeEntity(shot);
			AppTHQDAHC.removeEntity(wall);
			assertTrue(hit);
			// no free effect slot for the status notice
			if (AppTHQDAHC.noticeEffect != -1)
				AppTHQDAHC.removeEntity(AppTHQDAHC.noticeEffect);
			Field count = AppTHQDAHC.class.getDeclaredField("effectCount");
			count.setAccessible(true);
			int effects = count.getInt(null);
			// A count of 35 makes the effect table look full. The real count goes back in finally,
			// even when the assertion fails.
			count.setInt(null, 35);
			try {
				assertEquals(-1, AppTHQDAHC.showNotice(0));
			} finally {
				count.setInt(null, effects);
			}
			// a script spawn with the group slots 1 to 29 taken spawns nothing
			int[] levels = (int[]) AppTHQDAHC.groupSize.clone();
			for (int i = 1; i < 30; i++)
				AppTHQDAHC.groupSize[i] = 1;
			try {
				assertEquals(-1, ScriptPlayer.spawnObject(5, 1, (byte) 16, (byte) -1, (byte) -1, (byte) 0, true));
			} finally {
				System.arraycopy(levels, 0, AppTHQDAHC.groupSize, 0, 30);
			}
		}
	}

	@Test
	public void d_specialActivationGivesKind8UnitsTheKind9Size() throws Exception {
		synchronized (LOCK) {
			int unit = 60;
			// Finds the first unit from slot 60 on with a kind above 0 that is not the player's.
			while (AppTHQDAHC.unitKinds[unit] <= 0 || unit == AppTHQDAHC.selectedUnit)
				unit++;
			AppTHQDAHC.unitKinds[unit] = 8;
			AppTHQDAHC.activateSpecial();
			assertEquals(9, AppTHQDAHC.unitKinds[unit]);
			// The expected width is frame cell (9, 9, 0) in world units, scaled by tileSize
			// through mulFixed.
			int size = AppTHQDAHC.mulFixed(AppTHQDAHC.toWorld(AppTHQDAHC.getFrameCell(9, 9, 0)), AppTHQDAHC.tileSize);
			assertEquals(size, AppTHQDAHC.widths[unit]);
		}
	}
}

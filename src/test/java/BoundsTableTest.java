/*
 * Checks BoundsTable's rectangle fields against the 240 by 304 layout and its rotated form. It
 * also checks that swapBounds exchanges the rectangles of each pair and the screen size. The test
 * snapshots every public static field before the swap and compares the values after it. A second
 * swap must restore the first snapshot exactly.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BoundsTableTest {

	// Partners as swapBounds pairs them: current layout first, rotated layout second.
	static final int[] PAIRS = { 4, 77, 6, 50, 7, 70, 8, 83, 11, 72, 19, 1, 23, 74, 24, 61, 29, 28,
			31, 9, 32, 10, 33, 57, 34, 12, 35, 13, 36, 80, 37, 14, 39, 15, 40, 21, 41, 16, 42, 18,
			43, 20, 44, 22, 45, 27, 47, 81, 49, 5, 51, 25, 53, 52, 54, 38, 55, 68, 58, 26, 59, 48,
			60, 3, 62, 64, 63, 90, 65, 2, 69, 17, 73, 84, 75, 76, 78, 46, 79, 66, 82, 71, 85, 67,
			86, 87, 88, 56, 89, 30 };
	/**
	 * The empty suffix names the packed rectangle field itself, so each pair is compared on all
	 * four parts and the packed value.
	 */
	static final String[] PARTS = { "X", "Y", "Width", "Height", "" };

	/**
	 * Every public static field of BoundsTable plus the screen size, keyed by name, so two
	 * snapshots compare with equals.
	 */
	static Map state() throws Exception {
		Map m = new HashMap();
		Field[] fs = BoundsTable.class.getFields();
		for (int i = 0; i < fs.length; i++)
			m.put(fs[i].getName(), fs[i].get(null));
		m.put("width", Integer.valueOf(Screen.width));
		m.put("height", Integer.valueOf(Screen.height));
		return m;
	}

	static long get(String n) throws Exception {
		return ((Number) BoundsTable.class.getField(n).get(null)).longValue();
	}

	static void rect(int n, int x, int y, int w, int h) throws Exception {
		String r = "rect" + n;
		assertEquals(r, "" + x + " " + y + " " + w + " " + h,
				get(r + "X") + " " + get(r + "Y") + " " + get(r + "Width") + " " + get(r + "Height"));
	}

	@Test
	public void layoutsAndSwap() throws Exception {
		assertEquals(240, Screen.width);
		assertEquals(304, Screen.height);
		// Current layout against 240 x 304, rotated layout against 304 x 240.
		rect(85, 0, 0, 240, 304);
		rect(19, 0, 287, 240, 17);
		rect(67, 0, 0, 304, 240);
		rect(1, 0, 223, 304, 17);
		// fixed boxes centred: half the spare room on each side
		rect(43, 0, -8, 240, 320);
		rect(10, -8, 0, 320, 240);
		// 90 rectangles of five fields each, plus swapped; every rectangle in exactly one pair.
		assertEquals(451, BoundsTable.class.getFields().length);
		assertEquals(90, PAIRS.length);
		// Size 91 so ids 1 to 90 index it directly; a repeated id fails the assertion.
		boolean[] seen = new boolean[91];
		for (int i = 0; i < PAIRS.length; i++) {
			assertEquals("rect" + PAIRS[i], false, seen[PAIRS[i]]);
			seen[PAIRS[i]] = true;
		}
		for (int n = 1; n <= 90; n++) {
			String r = "rect" + n;
			// Each packed field must equal X << 48 | Y << 32 | Width << 16 | Height.
			assertEquals(r, get(r + "X") << 48 | get(r + "Y") << 32 | get(r + "Width") << 16
					| get(r + "Height"), get(r));
		}
		Map before = state();
		BoundsTable.swapBounds();
		Map after = state();
		assertEquals(before.get("height"), after.get("width"));
		assertEquals(before.get("width"), after.get("height"));
		assertEquals(Boolean.TRUE, after.get("swapped"));
		for (int i = 0; i < PAIRS.length; i += 2)
			for (int j = 0; j < PARTS.length; j++) {
				String a = "rect" + PAIRS[i] + PARTS[j], b = "rect" + PAIRS[i + 1] + PARTS[j];
				assertEquals(a, before.get(a), after.get(b));
				assertEquals(b, before.get(b), after.get(a));
			}
		// After the swap, rectangle 85 spans the rotated 304 by 240 screen.
		rect(85, 0, 0, 304, 240);
		BoundsTable.swapBounds();
		assertEquals(before, state());
	}
}

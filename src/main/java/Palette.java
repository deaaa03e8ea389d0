/**
 * Colour themes of the menu screens. Entry i of primaryColors (background) goes with entry i of
 * secondaryColors (bars and highlights). resetColors starts with theme 0, pickRandomColors picks
 * one of the first five that differs from the one shown, so these five must not all be equal.
 */
public final class Palette {

	/**
	 * Indexed together with secondaryColors, so both arrays must keep the same length and order.
	 */
	public static final int[] primaryColors = {
		0x102060, // dark blue
		0x601020, // dark red
		0x105028, // dark green
		0x402070, // purple
		0x604010  // brown
	};

	public static final int[] secondaryColors = {
		0x6090FF,
		0xFF6070,
		0x60E080,
		0xB080FF,
		0xFFB040
	};
}

/**
 * Colour tables of the game screen.
 */
public final class Resources {

	/**
	 * Glow colour behind the characters of a notice, by notice type 0..4 (AppTHQDAHC.notices):
	 * 0 level goal, 1 objective, 2 combo count, 3 escaped count, 4 other.
	 */
	public static final int[] noticeGlowColors = {
		0xFFCC00,
		0x66FF66,
		0xFF8800,
		0xFF4444,
		0x66CCFF
	};

	/**
	 * Background colour of a dialog line, by speaker: 0 the narrator, 1 and 2 the two speakers
	 * with portraits (drawPromptIcon).
	 */
	public static final int[] speakerColors = {
		0x202040,
		0x204020,
		0x402020
	};
}

/* Size of the screen the game draws for, read by BoundsTable when it loads and swapped by swapBounds */
public final class Screen {

	/**
	 * The starting layout size; swapBounds exchanges width and height.
	 */
	public static int width = 240;
	public static int height = 304;
}

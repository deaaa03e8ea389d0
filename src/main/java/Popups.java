/**
 * Score popups and camera shake of the game screen.
 */
public final class Popups {

	/**
	 * Read by updateCamera, which then shakes the view by one pixel. Nothing in the game sets it.
	 */
	public static boolean shaking;

	/**
	 * Called by awardScore for every score. The number that flies up is the type 52 effect that
	 * awardScore spawns just before this call, and the points are added to the score after it, so
	 * nothing is left to do here.
	 *
	 * @param fx x with 12 fraction bits
	 * @param fy y with 12 fraction bits
	 */
	public static void addScore(int fx, int fy, int points) {
	}
}

/*
 * Every clock reading first brings its ancestors up to date, down to the root's frame time. Then
 * the clock adds the time that passed since its last sync, unless it is paused or stopped, and
 * returns running minus start. Resetting moves start up to running instead of clearing running. So
 * a parent's reset never makes its children's source go back. Readings are stored into ticks and
 * position by commit() or update().
 */
import java.util.Random;

/**
 * A clock of the game, counting milliseconds. The clocks form a tree: the root (AppTHQDAHC's
 * screen clock) counts real time, and a child counts only while its parent counts, so pausing
 * the root also stops the game clocks under it. All clocks read the time of the current frame,
 * which advance() takes once per frame, so every reading within one frame agrees.
 *
 * ticks and position hold the clock's time as of the last commit() or update(); the screen clock
 * is committed once per frame (commitCache) and the game clocks are updated once per game tick
 * (tickGame).
 */
public final class Cursor {

	// The global generator behind AppTHQDAHC.randomBelow.
	private static final Random random = new Random();

	// Real time at the last advance().
	private static long frameTime = now();

	/**
	 * Null makes this the root, whose source is frameTime; otherwise the source is the parent's
	 * running.
	 */
	private final Cursor parent;

	// What this clock counts from (frame time for the root, the parent's run time for a child)
	// when it was last brought up to date.
	private long last;

	// Milliseconds this clock has run since it was made. A reset does not clear it, so children
	// counting from it never see their parent's time jump back.
	private int running;

	// The value of running at the last reset: the clock reads running - start.
	private int start;

	// Stopped by pause(), which resume() undoes.
	private boolean paused;

	// Stopped by stop(), which reset() or trigger() undoes.
	private boolean stopped;

	/**
	 * Equal to position after every commit(); reset() sets both to 0.
	 */
	public int ticks;

	public int position;

	/**
	 * @param parent the clock this one counts under, or null for the root
	 */
	public Cursor(Cursor parent) {
		this.parent = parent;
		// Taken from the source now, so a new clock starts counting from its creation, not from
		// the source's zero.
		last = source();
	}

	/**
	 * Takes the time of a new frame. Called once per frame by tick(), under the lock.
	 */
	public static final void advance() {
		frameTime = now();
	}

	/**
	 * Real time in milliseconds.
	 */
	public static final long now() {
		return System.currentTimeMillis();
	}

	/**
	 * A random int, negative ones included.
	 */
	public static final int nextRandom() {
		return random.nextInt();
	}

	private long source() {
		if (parent == null) {
			return frameTime;
		}
		// Syncing the parent first makes its running current for this frame; the recursion reaches
		// the root.
		parent.sync();
		return parent.running;
	}

	private void sync() {
		long now = source();
		if (!paused && !stopped) {
			// Example: last 1000, now 1016, neither flag set: running grows by 16.
			running += (int) (now - last);
		}
		// Updated even while paused or stopped, so time spent paused is never counted after
		// resume().
		last = now;
	}

	private int time() {
		sync();
		return running - start;
	}

	/**
	 * Stops counting; the time is kept.
	 */
	public final void pause() {
		sync();
		paused = true;
	}

	/**
	 * Counts on from where pause() stopped.
	 */
	public final void resume() {
		sync();
		paused = false;
	}

	/**
	 * Stops counting and goes back to 0 until the next reset() (handleBack stops the screen
	 * clock; the next screen's timer resets it).
	 */
	public final void stop() {
		// reset() runs first, so the clock reads 0 while stopped.
		reset();
		stopped = true;
	}

	/**
	 * Goes back to 0 and counts on from there; a paused clock stays paused.
	 */
	public final void reset() {
		sync();
		stopped = false;
		// With start equal to running, time() returns 0 until more time is counted.
		start = running;
		ticks = 0;
		position = 0;
	}

	/**
	 * Starts the clock from 0 even if it was paused (a new life starts its own clock).
	 */
	public final void trigger() {
		reset();
		paused = false;
	}

	/**
	 * Takes the time of this frame into ticks and position.
	 */
	public final void commit() {
		ticks = position = time();
	}

	/**
	 * The same as commit(), under the name the game clocks use.
	 */
	public final void update() {
		commit();
	}
}

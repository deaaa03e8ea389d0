/*
 * Effects live in a fixed pool of 40 slots that are reused. A slot is free while its kind is -1.
 * spawn fills the first free slot, stamping it with the time of the last tick(). tick() must run
 * before draw() each frame: it sets the time that elapsed() reads, frees expired slots and works
 * out the scene flags again. draw() picks the renderer by kind. Spawners reuse the generic fields
 * (size, seed, phase, width, grainCount) with the meaning each renderer needs.
 */
import java.util.Random;

/**
 * The short-lived effects drawn over the game world: trails, sparks, smoke, fire, rings and the
 * full-screen bombing scene. Each instance is one effect in a fixed pool; the spawners take a
 * free one, tick() frees those whose time is up and draw() hands each live one to its renderer in
 * ScriptPlayer. Time is the game clock that tickGame passes to tick() (getPosA), in ms.
 *
 * The fields of an effect mean what its renderer reads from them; positions are world pixels as
 * computeTile gives them (draw() runs inside the world translate), or pixels with 12 fraction
 * bits where the spawner says so.
 */
public final class Effects {

	/**
	 * When all slots are busy, spawn returns null and the new effect is dropped without notice.
	 */
	private static final int POOL_SIZE = 40;

	// Renderers, one per kind.
	private static final int DUST = 0;
	private static final int SPARKLE_RING = 1;
	private static final int RAYS = 2;
	private static final int RINGS = 3;
	private static final int ICON_BOTTOM = 4;
	private static final int SUN = 5;
	private static final int SPARKS = 6;
	private static final int SMOKE = 7;
	private static final int STARS = 8;
	private static final int DISC = 9;
	private static final int EMBERS = 10;
	private static final int FLAMES = 11;
	private static final int SCENE = 12;

	/**
	 * Created by init(), which must run before any other static method.
	 */
	private static Effects[] pool;

	// Time of the last tick().
	private static int now;

	// Drawing generator: the renderers seed it with a fixed value each frame, so a pattern stays
	// the same from frame to frame.
	private static final Random random = new Random();

	/** A full-screen scene (flash) is running; the player cannot die meanwhile. */
	public static boolean active;

	/** The running scene covers the screen; the HUD is not drawn. */
	public static boolean sceneCovers;

	/** No new effects start (set when a type 16 object is destroyed); reset() clears it. */
	public static boolean disabled;

	/** The scene fires its closing burst once (flash() sets it, drawScene clears it). */
	public static boolean burstPending;

	/** Target discs are released at their next draw (releaseTargetDiscs() sets it for one draw). */
	public static boolean releaseDiscs;

	public int x;
	public int y;
	public int seed;
	public int size;
	public int phase;
	public int width;
	public int grainCount;

	// Renderer, or -1 while the slot is free.
	private int kind = -1;

	/**
	 * Game time of the last tick() when the effect was spawned.
	 */
	private int start;

	/**
	 * Lifetime in ms, at least 1.
	 */
	private int length;

	public final int elapsed() {
		// Measured from the time of the last tick(), so every effect drawn in one frame uses the
		// same time.
		return now - start;
	}

	public final int duration() {
		return length;
	}

	/**
	 * Frees the slot; the effect is no longer drawn.
	 */
	public final void release() {
		kind = -1;
	}

	public static final void init() {
		pool = new Effects[POOL_SIZE];
		for (int i = 0; i < POOL_SIZE; i++) {
			pool[i] = new Effects();
		}
		// Clears the flags too; the slots are already free from their field initialiser.
		reset();
	}

	/**
	 * Ends every effect and clears the flags (the level is unloaded).
	 */
	public static final void reset() {
		for (int i = 0; i < POOL_SIZE; i++) {
			// The objects stay; only the kind is cleared, so slots are reused without allocating.
			pool[i].kind = -1;
		}
		active = false;
		sceneCovers = false;
		disabled = false;
		burstPending = false;
		releaseDiscs = false;
	}

	/**
	 * Takes the game time and frees the effects whose time is up.
	 */
	public static final void tick(int time) {
		now = time;
		// Both flags are worked out again from the live scenes, so they drop as soon as the last
		// scene ends.
		active = false;
		sceneCovers = false;
		for (int i = 0; i < POOL_SIZE; i++) {
			Effects e = pool[i];
			if (e.kind == -1) {
				continue;
			}
			int t = e.elapsed();
			// A clock that went back (a reset) ends the effect too.
			if (t < 0 || t >= e.length) {
				e.kind = -1;
				continue;
			}
			if (e.kind == SCENE) {
				active = true;
				// drawScene draws nothing in the first eighth and covers the screen after it.
				if (t << 3 >= e.length) {
					sceneCovers = true;
				}
			}
		}
	}

	/**
	 * Draws every live effect, in world coordinates.
	 */
	public static final void draw() {
		for (int i = 0; i < POOL_SIZE; i++) {
			Effects e = pool[i];
			// Free slots have kind -1 and fall to the default branch.
			switch (e.kind) {
			case DUST:
				ScriptPlayer.drawDust(e);
				break;
			case SPARKLE_RING:
				ScriptPlayer.drawSparkleRing(e);
				break;
			case RAYS:
				ScriptPlayer.drawRays(e);
				break;
			case RINGS:
				ScriptPlayer.drawRings(e);
				break;
			case ICON_BOTTOM:
				ScriptPlayer.drawIconBottom(e);
				break;
			case SUN:
				ScriptPlayer.drawSun(e);
				break;
			case SPARKS:
				ScriptPlayer.drawSparks(e);
				break;
			case SMOKE:
				ScriptPlayer.drawSmoke(e);
				break;
			case STARS:
				ScriptPlayer.drawStars(e);
				break;
			case DISC:
				ScriptPlayer.drawDisc(e);
				break;
			case EMBERS:
				ScriptPlayer.drawEmbers(e);
				break;
			case FLAMES:
				ScriptPlayer.drawFlames(e);
				break;
			case SCENE:
				ScriptPlayer.drawScene(e);
				break;
			default:
				break;
			}
		}
		// Cleared after the whole pool is drawn, so a releaseTargetDiscs() request is seen by
		// exactly one draw pass.
		releaseDiscs = false;
	}

	/**
	 * Releases the target discs (the player chose another action).
	 */
	public static final void releaseTargetDiscs() {
		releaseDiscs = true;
	}

	/**
	 * Starts the full-screen bombing scene, which ends with a burst.
	 */
	public static final void flash() {
		// A scene lasts 3000 ms. If the pool is full or effects are disabled, neither flag is set.
		if (spawn(SCENE, 0, 0, 3000) != null) {
			burstPending = true;
			// Set at once, not only at the next tick, so no death slips in before it.
			active = true;
		}
	}

	public static final void setSeed(int value) {
		random.setSeed(value);
	}

	/**
	 * A value from 0 to n - 1 of the drawing generator; 0 when n is not positive.
	 */
	public static final int nextRandom(int n) {
		// Guards Random.nextInt, which throws for a bound that is not positive.
		if (n <= 0) {
			return 0;
		}
		return random.nextInt(n);
	}

	/**
	 * Takes a free effect, or returns null when none is free or effects are disabled.
	 */
	private static Effects spawn(int kind, int x, int y, int duration) {
		if (disabled) {
			return null;
		}
		for (int i = 0; i < POOL_SIZE; i++) {
			Effects e = pool[i];
			// The lowest free index wins.
			if (e.kind == -1) {
				e.kind = kind;
				e.x = x;
				e.y = y;
				// The time of the last tick(), not of this call, so a spawn between ticks starts
				// at the frame's time.
				e.start = now;
				// The renderers divide by the duration.
				e.length = duration > 0 ? duration : 1;
				// 16 random bits from the global generator; some spawners overwrite the seed.
				e.seed = Cursor.nextRandom() & 0xffff;
				// The shared fields are zeroed so a reused slot carries nothing over from its last
				// effect.
				e.size = 0;
				e.phase = 0;
				e.width = 0;
				e.grainCount = 0;
				return e;
			}
		}
		return null;
	}

	/**
	 * Dust along the line from (x1, y1) to (x2, y2), count grains.
	 */
	public static final void addTrail(int x1, int y1, int x2, int y2, int count) {
		Effects e;
		if ((e = spawn(DUST, x2, y2, 1000)) != null) {
			// size and seed carry the trail's start point here, for the dust renderer.
			e.size = x1;
			e.seed = y1;
			e.grainCount = count;
			e.phase = Cursor.nextRandom() & 0xffff;
		}
	}

	/**
	 * A ring of dust where a tile breaks; startPhase is where the ring's growth starts.
	 */
	public static final void addRubble(int x, int y, int startPhase) {
		Effects e;
		// Shifted into 12 fraction bits, as the renderer of this kind takes them.
		if ((e = spawn(SPARKLE_RING, x << 12, y << 12, 1000)) != null) {
			e.phase = startPhase;
		}
	}

	/**
	 * Rays where a shot hits; size sets their number and length.
	 */
	public static final void addImpact(int x, int y, int size) {
		Effects e;
		if ((e = spawn(RAYS, x << 12, y << 12, 300)) != null) {
			e.size = size;
		}
	}

	/**
	 * Four rings spreading from the focused unit.
	 */
	public static final void addMarker(int x, int y) {
		spawn(RINGS, x, y, 1000);
	}

	/**
	 * The icon of a collected pickup rises from where it lay.
	 */
	public static final void showPickup(int x, int y, int type) {
		Effects e;
		if ((e = spawn(ICON_BOTTOM, x, y, 1000)) != null) {
			// drawIconBottom moves y up from seed.
			e.seed = y;
			e.size = type;
		}
	}

	/**
	 * The special starts: a beam comes down on the player's unit (drawSun finds the unit).
	 */
	public static final void showSpecial(int x, int y) {
		spawn(SUN, x, y, 1600);
	}

	/**
	 * count sparks flying off at about angle degrees.
	 */
	public static final void emitDebris(int x, int y, int angle, int count) {
		Effects e;
		if ((e = spawn(SPARKS, x, y, 1000)) != null) {
			// size carries the angle and seed the spark count; width is a fresh 16-bit random.
			e.size = angle;
			e.width = Cursor.nextRandom() & 0xffff;
			e.seed = count;
		}
	}

	/**
	 * Steam puffs rising from a point.
	 */
	public static final void emitSplash(int x, int y) {
		Effects e;
		if ((e = spawn(SMOKE, x << 12, y << 12, 2000)) != null) {
			e.phase = 1024;
		}
	}

	/**
	 * A burst of count streaks.
	 */
	public static final void spawnBurst(int x, int y, int burstSeed, int count) {
		Effects e;
		if ((e = spawn(STARS, x, y, 1000)) != null) {
			e.seed = burstSeed;
			e.size = count;
		}
	}

	/**
	 * A disc closing in on a target.
	 */
	public static final void addTargetDisc(int x, int y) {
		spawn(DISC, x, y, 1000);
	}

	/**
	 * Smoke rising from fx, fy (12 fraction bits); scale is its size (1024 full), blobSize the
	 * largest puff.
	 */
	public static final void emitDrift(int fx, int fy, int duration, int scale, int blobSize) {
		Effects e;
		// A duration of 0 or less becomes 1, so the effect ends at the next tick().
		if ((e = spawn(EMBERS, fx, fy, duration)) != null) {
			e.phase = scale;
			e.width = blobSize;
		}
	}

	/**
	 * Fire with smoke above it at fx, fy (12 fraction bits); blobSize is the largest flame.
	 */
	public static final void emitBurst(int fx, int fy, int duration, int blobSize) {
		Effects e;
		if ((e = spawn(FLAMES, fx, fy, duration)) != null) {
			e.width = blobSize;
		}
	}
}

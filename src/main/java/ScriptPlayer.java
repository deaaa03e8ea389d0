/*
 * Runs a small bytecode interpreter with up to eight concurrent script tracks over a byte buffer
 * copied from AppTHQDAHC.dataBuffer, and also holds fixed-point routines that draw visual effects.
 * startSequence clears the tracks, appends a chunk to scriptData, starts one track at its first
 * byte and runs it, and update then resumes the tracks on later calls. runTracks visits the tracks
 * in index order; each one steps opcodes until it waits on a condition, reaches position 800, or
 * an opcode ends the whole pass, and step hands each opcode to five grouped handlers. Most draw
 * methods turn an Effects instance's elapsed time over its duration into a 0..1024 progress value
 * and work in fixed-point coordinates. They reseed the shared Effects random generator so that
 * each frame repeats the same pseudo-random layout.
 */
import javax.microedition.lcdui.Graphics;

public final class ScriptPlayer
{
	/**
	 * Count of bytes filled in scriptData; copyChunk appends each new chunk here, and reset sets
	 * it back to 0.
	 */
	public static int scriptLength;
	// Read position of each track; 800 marks a free track.
	public static int[] trackPos = new int[8];
	/**
	 * Per-track wait mode: -1 means the track runs its next opcode, and 0 to 3 select a condition
	 * in isWaiting, with trackTimer as that condition's operand.
	 */
	public static byte[] trackState = new byte[8];
	/**
	 * Wait operand: a getPosB deadline for state 0 (set by opcodes 7, 20 and 21), or a unit count
	 * for state 1 (set by opcode 9).
	 */
	public static int[] trackTimer = new int[8];
	/**
	 * Maps a link id from opcode 2's second operand to the slot that opcode started, so that
	 * opcode 3 can later stop that track by the same id.
	 */
	public static byte[] trackLink = new byte[128];
	/**
	 * Set by opcode 43. While it is set, isWaiting ends every wait at once and step runs only
	 * opcode 16.
	 */
	public static boolean halted;
	/**
	 * Its 800-byte size matches the free-track mark, so a free position lies just past the last
	 * usable byte.
	 */
	public static byte[] scriptData = new byte[800];

	/**
	 * Builds new arrays only when scriptData is null; otherwise the existing arrays and their
	 * contents are kept.
	 */
	public static final void allocate()
	{
		if (scriptData == null)
		{
			trackPos = new int[8];
			trackState = new byte[8];
			trackTimer = new int[8];
			trackLink = new byte[128];
			scriptData = new byte[800];
		}
	}

	/**
	 * Leaves trackState, trackTimer, trackLink and the bytes of scriptData untouched. This is
	 * harmless because assignTrack sets state -1 for each track it starts, and new chunks
	 * overwrite scriptData from index 0.
	 */
	private static void reset()
	{
		scriptLength = 0;
		for (int i = 0; i < 8; i++)
		{
			trackPos[i] = 800;
		}
		halted = false;
	}

	/**
	 * Reads the 4-byte chunk length at offset (just past the entries that readEntries reads),
	 * appends the chunk, starts a track at its first byte and runs it at once. The return value is
	 * the source offset just past the chunk.
	 */
	public static final int startSequence(int offset)
	{
		// Must come first: it zeroes scriptLength, so the copied chunk lands at index 0 and its
		// track starts there.
		reset();
		int length = AppTHQDAHC.readInt(AppTHQDAHC.dataBuffer, offset);
		offset += 4;
		int end = copyChunk(offset, length);
		// Opcodes run in this same call up to the first wait, so the caller sees their effects
		// before the next update.
		runTracks();
		return end;
	}

	/**
	 * Copies length bytes from dataBuffer at src into scriptData at scriptLength, then starts an
	 * unlinked track at the chunk's first byte. A chunk longer than the 800 - scriptLength bytes
	 * left raises ArrayIndexOutOfBoundsException partway through the copy.
	 */
	private static int copyChunk(int src, int length)
	{
		int start = scriptLength;
		for (int k = 0; k < length; k++)
		{
			scriptData[scriptLength++] = AppTHQDAHC.dataBuffer[src + k];
		}
		assignTrack(-1, start);
		return src + length;
	}

	/**
	 * Takes the lowest free slot. For example, with slots 0 and 1 busy, slot 2 gets the track.
	 * With all eight slots busy the request is dropped and trackLink is not written. A link of -1
	 * records no link.
	 */
	private static void assignTrack(int link, int pos)
	{
		int slot = -1;
		for (int i = 0; i < 8; i++)
		{
			if (trackPos[i] == 800)
			{
				slot = i;
				break;
			}
		}
		if (slot == -1)
		{
			return;
		}
		if (link != -1)
		{
			trackLink[link] = (byte) slot;
		}
		trackPos[slot] = pos;
		// State -1 lets the new track run from its first opcode on its next visit in runTracks,
		// without a stale wait.
		trackState[slot] = -1;
	}

	/**
	 * Catches any Exception thrown while interpreting, for example an index out of range caused by
	 * bad script bytes, and prints it, so the failure does not reach the caller of update.
	 */
	private static boolean runSafely()
	{
		try
		{
			runTracks();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Entry point for each later pass over the tracks after startSequence.
	 */
	public static final void update()
	{
		if (runSafely())
		{
			return;
		}
	}

	// Returns true while the track has to keep waiting.
	private static boolean isWaiting(int state, int value)
	{
		// While halted, every wait ends at once, so each track goes on to its next opcode, and
		// step skips that opcode unless it is 16.
		if (halted)
		{
			return false;
		}
		switch (state)
		{
			// Ends once getPosB reaches the deadline. For example, with a deadline of 5000 the
			// track waits at 4999 and resumes at 5000.
			case 0:
			{
				if (value > AppTHQDAHC.getPosB())
				{
					return true;
				}
				return false;
			}
			case 1:
			{
				// The stored count is cast to byte, and the wait ends only when allowRally is
				// false. For example, with a value of 2 the wait ends when activeUnits reaches 3
				// or fewer.
				if ((byte) value >= AppTHQDAHC.activeUnits - 1 && !AppTHQDAHC.allowRally)
				{
					return false;
				}
				return true;
			}
			case 2:
			// State 2 comes from opcode 14 and lasts as long as isSelectedAtHome returns true.
			return AppTHQDAHC.isSelectedAtHome();
			case 3:
			// State 3 comes from opcode 8 and lasts while activeBuildings is above zero.
			if (AppTHQDAHC.activeBuildings > 0)
			{
				return true;
			}
			return false;
			default:
			// An unknown state never waits, so the track clears it and continues.
			return false;
		}
	}

	/**
	 * A wait breaks out of the inner loop and moves on to the next track. A true result from step
	 * returns at once, so tracks with higher indexes do not run until the next call. A track stops
	 * when its position reaches 800, through opcode 5, 3 or 1.
	 */
	private static void runTracks()
	{
		for (int i = 0; i < 8; i++)
		{
			while (trackPos[i] < 800)
			{
				if (trackState[i] != -1)
				{
					if (isWaiting(trackState[i], trackTimer[i]))
					{
						break;
					}
					// Cleared only after the condition is met, so the next pass does not test it
					// again.
					trackState[i] = -1;
				}
				if (step(i))
				{
					return;
				}
			}
		}
	}

	/**
	 * Returns a signed byte from -128 to 127 and advances the track position. Offsets above 127
	 * therefore read as negative, which lets jump targets point backward.
	 */
	private static int readByte(int track)
	{
		return scriptData[trackPos[track]++];
	}

	/**
	 * base is the position of the opcode byte itself, so targets are relative to it. For example,
	 * opcode 1 at position 40 with an operand of -10 jumps to 30. Every case returns false, so
	 * control opcodes never end a pass.
	 */
	private static boolean executeControl(int track, int op, int base)
	{
		switch (op)
		{
			case 1:
			{
				trackPos[track] = base + readByte(track);
				break;
			}
			case 2:
			{
				int target = base + readByte(track);
				// The target offset is read first and the link id second. If no slot is free, the
				// jump target is not started.
				assignTrack(readByte(track), target);
				break;
			}
			case 3:
			{
				// Stops the track that opcode 2 recorded under this id by marking its slot free.
				trackPos[trackLink[readByte(track)]] = 800;
				break;
			}
			case 4:
			{
				// Loop counter stored inline: jump back while it is non-zero, otherwise reload it and continue.
				int target = base + readByte(track);
				if (scriptData[trackPos[track]] != 0)
				{
					scriptData[trackPos[track]]--;
					trackPos[track] = target;
					break;
				}
				// The layout is opcode, offset, counter, then reload value, and the counter is
				// changed in scriptData itself. For example, a counter of 2 jumps back twice and
				// falls through on the third arrival, restoring 2 so that the loop can run again.
				scriptData[trackPos[track]] = scriptData[trackPos[track] + 1];
				trackPos[track] += 2;
				break;
			}
			case 5:
			{
				// Frees this track's slot, which ends the inner loop in runTracks.
				trackPos[track] = 800;
				break;
			}
			case 13:
			{
				int target = base + readByte(track);
				// The target is read before the chance operand, and both bytes are consumed
				// whether or not the jump is taken.
				if (AppTHQDAHC.randomBelow(100) < readByte(track))
				{
					trackPos[track] = target;
				}
				break;
			}
			default:
			break;
		}
		return false;
	}

	private static boolean executeTiming(int track, int op)
	{
		switch (op)
		{
			case 7:
			{
				int minutes = readByte(track);
				int seconds = readByte(track);
				trackState[track] = 0;
				// Worked example: operands 1 and 30 give a deadline of getPosB() + 60000 + 30000 =
				// getPosB() + 90000.
				trackTimer[track] = AppTHQDAHC.getPosB() + minutes * 60000 + seconds * 1000;
				break;
			}
			case 8:
			{
				// Takes no operands; the track waits until activeBuildings is zero.
				trackState[track] = 3;
				break;
			}
			case 9:
			{
				trackState[track] = 1;
				// The first operand is read and discarded; only the second becomes the unit count
				// for state 1.
				readByte(track);
				trackTimer[track] = readByte(track);
				break;
			}
			case 14:
			{
				// Creates the slot-0 group and its drop before setting the status text, then waits
				// in state 2.
				spawnInitial();
				AppTHQDAHC.setStatusText(readByte(track));
				trackState[track] = 2;
				break;
			}
			case 20:
			{
				int minSeconds = readByte(track);
				int maxSeconds = readByte(track);
				trackState[track] = 0;
				// Worked example: operands 2 and 5 give getPosB() + 2000 + randomBelow(3001).
				// Equal operands give randomBelow(1).
				trackTimer[track] = AppTHQDAHC.getPosB() + minSeconds * 1000 + AppTHQDAHC.randomBelow((maxSeconds - minSeconds) * 1000 + 1);
				break;
			}
			case 21:
			{
				int seconds;
				int delay = (seconds = readByte(track)) * 1000;
				if (seconds == 0)
				{
					// A zero operand becomes a short 300 wait instead of no wait.
					delay = 300;
				}
				// The deadline is also stored in AppTHQDAHC.scriptDelayEnd, as well as in the
				// track's own timer.
				AppTHQDAHC.scriptDelayEnd = AppTHQDAHC.getPosB() + delay;
				if (delay != 0)
				{
					trackState[track] = 0;
					trackTimer[track] = AppTHQDAHC.scriptDelayEnd;
				}
				break;
			}
			default:
			break;
		}
		return false;
	}

	private static boolean executeSpawn(int track, int op)
	{
		switch (op)
		{
			case 6:
			{
				// There are seven operands in order: kind, count, position tile, target tile,
				// waypoint, group kind, and one byte that is skipped.
				int kind = readByte(track);
				int count = readByte(track);
				byte posTile = (byte) readByte(track);
				byte targetTile = (byte) readByte(track);
				byte waypoint = (byte) readByte(track);
				byte groupKind = (byte) readByte(track);
				readByte(track);
				// Kind 8 becomes 4, and kinds 4..7 move up by one (4 becomes 5, 7 becomes 8). All
				// other kinds pass through unchanged.
				if (groupKind == 8)
				{
					groupKind = 4;
				}
				else if (groupKind >= 4 && groupKind < 8)
				{
					groupKind++;
				}
				// Tile and waypoint operands are stored relative to 16.
				spawnObject(kind, count, (byte) (16 + posTile), (byte) (16 + targetTile), (byte) (16 + waypoint), groupKind, true);
				break;
			}
			default:
			break;
		}
		return false;
	}

	private static boolean executeAction(int track, int op)
	{
		switch (op)
		{
			case 23:
			{
				// Consumes one operand and returns true, ending the current pass. The track
				// resumes after this opcode on the next runTracks call.
				readByte(track);
				return true;
			}
			case 27:
			{
				AppTHQDAHC.enableUpdates();
				break;
			}
			case 28:
			{
				AppTHQDAHC.disableUpdates();
				break;
			}
			case 29:
			{
				// Worked example: an operand of 1 selects slot 3 and an operand of 2 selects slot
				// 4.
				AppTHQDAHC.selectSlot(3 + readByte(track) - 1);
				break;
			}
			case 30:
			{
				AppTHQDAHC.cancelSelection();
				break;
			}
			case 31:
			{
				AppTHQDAHC.setOrientation((byte) readByte(track));
				break;
			}
			case 32:
			{
				AppTHQDAHC.focusSelection();
				break;
			}
			case 33:
			{
				// Java evaluates arguments left to right, so the first operand byte becomes the
				// first argument.
				AppTHQDAHC.setSelection(readByte(track), readByte(track));
				break;
			}
			case 34:
			{
				// locateTile writes baseX and baseY, which triggerEvent then reads, so these two
				// calls must stay in this order.
				AppTHQDAHC.locateTile(16 + readByte(track));
				AppTHQDAHC.triggerEvent(AppTHQDAHC.baseX, AppTHQDAHC.baseY);
				break;
			}
			case 35:
			{
				// The second operand is multiplied by 1000. Opcode 35 passes -1 as the third
				// argument, while opcode 36 reads it from a third operand.
				AppTHQDAHC.setTarget(16 + readByte(track), readByte(track) * 1000, -1);
				break;
			}
			case 36:
			{
				AppTHQDAHC.setTarget(16 + readByte(track), readByte(track) * 1000, readByte(track));
				break;
			}
			case 37:
			{
				// Stored as 2 plus the operand, so an operand of 0 gives waypoint 2.
				AppTHQDAHC.exitWaypoint = 2 + readByte(track);
				break;
			}
			case 38:
			{
				linkTargets(16 + readByte(track));
				break;
			}
			case 39:
			{
				AppTHQDAHC.setGameState(readByte(track));
				break;
			}
			case 40:
			{
				int tile = 16 + readByte(track);
				byte commandType = (byte) readByte(track);
				// Both operands are read before locateTile, and setCommandType reads the baseX and
				// baseY that locateTile writes.
				AppTHQDAHC.locateTile(tile);
				AppTHQDAHC.setCommandType(AppTHQDAHC.baseX, AppTHQDAHC.baseY, commandType);
				break;
			}
			case 41:
			{
				int first = 16 + readByte(track);
				int second = 16 + readByte(track);
				// Both tile operands are consumed; the first tile is used when randomBelow(100) is
				// below 50, and the second otherwise.
				AppTHQDAHC.spawnMarkerEffect(AppTHQDAHC.randomBelow(100) < 50 ? first : second);
				break;
			}
			case 42:
			{
				AppTHQDAHC.locateTile(16 + readByte(track));
				// worldToScreen leaves its result in cameraTargetX and cameraTargetY, which
				// addTargetDisc then reads.
				AppTHQDAHC.worldToScreen(AppTHQDAHC.baseX, AppTHQDAHC.baseY);
				Effects.addTargetDisc(AppTHQDAHC.cameraTargetX, AppTHQDAHC.cameraTargetY);
				break;
			}
			default:
			break;
		}
		return false;
	}

	private static boolean executeFlow(int track, int op)
	{
		switch (op)
		{
			case 11:
			{
				int first = readByte(track);
				int extra = readByte(track);
				AppTHQDAHC.beginDialog();
				// Adds extra + 1 lines. For example, first = 3 and extra = 1 add text ids 121 and
				// 122, using frame cells 3 and 4.
				for (int k = 0; k <= extra; k++)
				{
					AppTHQDAHC.addDialogLine(118 + first + k, AppTHQDAHC.getFrameCell(13, first + k, 0));
				}
				int building;
				// Applies only when selectedUnit is 60 or above. The stored time is raised to
				// getPosB() + 2000 unless it is already later: a stored 1000 with getPosB() at
				// 5000 becomes 7000, while a stored 9000 is kept.
				if ((building = AppTHQDAHC.selectedUnit - 60) >= 0 && AppTHQDAHC.buildingLastHit[building] <= AppTHQDAHC.getPosB() + 2000)
				{
					AppTHQDAHC.buildingLastHit[building] = AppTHQDAHC.getPosB() + 2000;
				}
				break;
			}
			case 16:
			{
				AppTHQDAHC.showLevelComplete();
				// Both operands are always consumed. The dialog opens only when the script is not
				// halted and first is not -1, and the opcode always ends the pass.
				int first = readByte(track);
				int extra = readByte(track);
				if (!halted && first != -1)
				{
					AppTHQDAHC.beginDialog();
					for (int k = 0; k <= extra; k++)
					{
						AppTHQDAHC.addDialogLine(118 + first + k, AppTHQDAHC.getFrameCell(13, first + k, 0));
					}
				}
				return true;
			}
			case 17:
			{
				// The text id is 93 plus the operand. The building timestamp is raised as in
				// opcode 11, and the opcode always ends the pass.
				AppTHQDAHC.setMessage(AppTHQDAHC.getString(93 + readByte(track)));
				int building;
				if ((building = AppTHQDAHC.selectedUnit - 60) >= 0 && AppTHQDAHC.buildingLastHit[building] <= AppTHQDAHC.getPosB() + 2000)
				{
					AppTHQDAHC.buildingLastHit[building] = AppTHQDAHC.getPosB() + 2000;
				}
				return true;
			}
			case 43:
			{
				// Acts only when tutorialStep is 2 and activeUnits2 is positive. It then shows
				// game over, halts every track, and ends the pass; in all other cases it does
				// nothing.
				if (AppTHQDAHC.tutorialStep == 2 && AppTHQDAHC.activeUnits2 > 0)
				{
					AppTHQDAHC.showGameOver();
					halted = true;
					return true;
				}
				break;
			}
			default:
			break;
		}
		return false;
	}

	private static boolean step(int track)
	{
		// While allowRally is set, no opcode is read, so each pass stops at the first live track
		// and no track advances.
		if (AppTHQDAHC.allowRally)
		{
			return true;
		}
		int pos = trackPos[track];
		int op = readByte(track);
		// While halted, the opcode byte is consumed and only opcode 16 is executed.
		if (halted && op != 16)
		{
			return false;
		}
		// Each handler ignores opcodes it does not own, and no opcode number appears in two
		// handlers, so each opcode runs at most once. An unknown opcode consumes only its own
		// byte.
		if (executeControl(track, op, pos))
		{
			return true;
		}
		if (executeTiming(track, op))
		{
			return true;
		}
		if (executeSpawn(track, op))
		{
			return true;
		}
		if (executeAction(track, op))
		{
			return true;
		}
		if (executeFlow(track, op))
		{
			return true;
		}
		return false;
	}

	/**
	 * Searches slots 1 through 29 for a group of size zero. Slot 0 is never returned, because
	 * spawnObject reserves it for kind 0. The result is -1 when all 29 slots are taken.
	 */
	private static byte findFreeSlot()
	{
		byte slot = -1;
		for (byte s = 1; s < 30; s = (byte) (s + 1))
		{
			if (AppTHQDAHC.groupSize[s] == 0)
			{
				slot = s;
				break;
			}
		}
		if (slot == -1)
		{
			return -1;
		}
		return slot;
	}

	public static final byte spawnObject(int kind, int count, byte posTile, byte targetTile, byte waypoint, byte groupKind, boolean spawnMembers)
	{
		// When specialActivated is set, kind 8 is spawned as kind 9.
		if (AppTHQDAHC.specialActivated && kind == 8)
		{
			kind = 9;
		}
		// Kind 0 always uses slot 0 and overwrites any group already in it.
		byte slot = kind == 0 ? (byte) 0 : findFreeSlot();
		// With slots 1 to 29 all taken, nothing is spawned.
		if (slot == -1)
		{
			return -1;
		}
		AppTHQDAHC.locateTile(posTile);
		// Saved before the target lookup, because locateTile overwrites baseX and baseY.
		int baseX0 = AppTHQDAHC.baseX;
		int baseY0 = AppTHQDAHC.baseY;
		int targetX = -1;
		int targetY = -1;
		// A target tile of -1 leaves the group target at (-1, -1).
		if (targetTile != -1)
		{
			AppTHQDAHC.locateTile(targetTile);
			targetX = AppTHQDAHC.baseX;
			targetY = AppTHQDAHC.baseY;
		}
		AppTHQDAHC.groupTargetX[slot] = targetX;
		AppTHQDAHC.groupTargetY[slot] = targetY;
		AppTHQDAHC.groupSize[slot] = 0;
		AppTHQDAHC.groupWaypoint[slot] = waypoint;
		AppTHQDAHC.setUnitState(slot, groupKind, -1, true);
		if (spawnMembers)
		{
			// Place the members evenly around the base tile.
			int step = 360 / (count + 1);
			for (int k = 0; k < count; k++)
			{
				int spawned;
				if ((spawned = AppTHQDAHC.spawnMobile(kind, baseX0 + AppTHQDAHC.toWorld(AppTHQDAHC.sinScaled((k + 1) * step, 12)), baseY0 + AppTHQDAHC.toWorld(AppTHQDAHC.sinScaled((k + 2) * step, 12)), slot)) != -1 && groupKind == 7)
				{
					// Only spawns that succeed with group kind 7 get order 4. The index passed is
					// spawned minus 60.
					AppTHQDAHC.setOrder(spawned - 60, (byte) 4, -1, true);
				}
			}
		}
		// Returns the group slot even when some members failed to spawn.
		return slot;
	}

	private static void spawnInitial()
	{
		// Creates the slot-0 group with kind 0 and group kind 9 at tile 2, without members, then
		// places a drop at the same tile.
		spawnObject(0, 1, (byte) 2, (byte) 2, (byte) 15, (byte) 9, false);
		AppTHQDAHC.locateTile(2);
		AppTHQDAHC.spawnDrop(AppTHQDAHC.baseX, AppTHQDAHC.baseY);
	}

	/**
	 * Moves the target of every kind-9 group that has a live member to the given tile. Unit i is
	 * checked through unitKinds[i + 60] but through unitGroup[i], and group 0 is skipped.
	 */
	private static void linkTargets(int tile)
	{
		AppTHQDAHC.locateTile(tile);
		int x = AppTHQDAHC.baseX;
		int y = AppTHQDAHC.baseY;
		for (int i = 0; i < 30; i++)
		{
			byte group;
			if (AppTHQDAHC.unitKinds[i + 60] != -1 && (group = AppTHQDAHC.unitGroup[i]) > 0 && AppTHQDAHC.groupKind[group] == 9)
			{
				AppTHQDAHC.groupTargetX[group] = x;
				AppTHQDAHC.groupTargetY[group] = y;
			}
		}
	}

	private static void drawBlob(Graphics graphics, int x, int y, int radius)
	{
		// half is about 0.70 of the radius, because 180 / 256 is close to 0.70. For example,
		// radius 10 gives half 7: a 14 by 20 center bar plus two 3 by 14 side bars, which together
		// form an octagon-like disc.
		int half = radius * 180 >> 8;
		if (radius > 1)
		{
			AppTHQDAHC.fillRect(graphics, x - half, y - radius, half << 1, radius << 1);
			AppTHQDAHC.fillRect(graphics, x - radius, y - half, radius - half, half << 1);
			AppTHQDAHC.fillRect(graphics, x + half, y - half, radius - half, half << 1);
			return;
		}
		// A radius of 1 or less draws a square of side 2 * radius at (x, y) instead of around it;
		// a radius of 0 gives a zero-size rectangle.
		AppTHQDAHC.fillRect(graphics, x, y, radius << 1, radius << 1);
	}

	private static void drawThickLine(Graphics graphics, int x1, int y1, int x2, int y2, int width)
	{
		int dx;
		int dy;
		int stepX;
		int stepY;
		// Lines that are mostly horizontal are thickened by stacking copies vertically, and
		// steeper lines by stacking them horizontally, so the stroke keeps its width.
		if (((dx = x2 - x1) < 0 ? -dx : dx) > ((dy = y1 - y2) < 0 ? -dy : dy))
		{
			stepX = 0;
			stepY = 1;
			y1 -= width / 2;
			y2 -= width / 2;
		}
		else
		{
			x1 -= width / 2;
			x2 -= width / 2;
			stepX = 1;
			stepY = 0;
		}
		// Draws width copies at offsets 1 to width after the shift of width / 2. For example,
		// width 3 on a flat line shifts y by 1 and draws rows at offsets 0, 1 and 2 from the
		// original. Width 0 draws nothing.
		for (int k = 1; k < width + 1; k++)
		{
			AppTHQDAHC.drawLine(graphics, x1 + stepX * k, y1 + stepY * k, x2 + stepX * k, y2 + stepY * k);
		}
	}

	/**
	 * Draws a lightning bolt as five jittered segments from start to end, using 12-bit fixed point
	 * (4096 units per pixel), with three short side branches on each segment.
	 */
	public static final void drawBolt(int startX, int startY, int endX, int endY, int startTime)
	{
		int tile = AppTHQDAHC.tileSize;
		Graphics gfx = AppTHQDAHC.graphics;
		// Seeded from getPosA, so the jitter changes only when that clock changes.
		Effects.setSeed(AppTHQDAHC.getPosA());
		int life = AppTHQDAHC.getPosA() - startTime;
		int ax = startX << 12;
		int ay = startY << 12;
		int bx = endX << 12;
		int by = endY << 12;
		int dx = ax - bx;
		int dy = ay - by;
		int jitterRange = AppTHQDAHC.mulFixed(50000, tile);
		int stepX = -dx / 5;
		int stepY = -dy / 5;
		int px = ax;
		int py = ay;
		for (int k = 0; k < 5; k++)
		{
			int shade;
			// shade is half of life, rounded up, and capped at 255, so the red and green parts
			// fade as the bolt ages.
			if ((shade = life - (life >> 1)) > 255)
			{
				shade = 255;
			}
			gfx.setColor(255 - shade, 255 - shade, 255);
			int oldX = px;
			int oldY = py;
			int jitter = -jitterRange + Effects.nextRandom(jitterRange * 2);
			// The offset is perpendicular to the segment step, (-stepY, stepX), scaled by a jitter
			// of up to +/- mulFixed(50000, tileSize).
			int offX = -AppTHQDAHC.mulFixed(stepY >> 6, jitter);
			int offY = AppTHQDAHC.mulFixed(stepX >> 6, jitter);
			ax += stepX;
			ay += stepY;
			px = ax + offX;
			py = ay + offY;
			// The last segment is pinned to the end point, so jitter never moves the bolt's
			// target.
			if (k == 4)
			{
				px = bx;
				py = by;
			}
			// Segments get thicker toward the end (k + 2) and thinner by one unit for every 64 of
			// life.
			int width = AppTHQDAHC.mulFixed(k + 2 - (life >> 6) << 12, tile);
			drawThickLine(gfx, oldX >> 12, oldY >> 12, px >> 12, py >> 12, width >> 12);
			for (int j = 0; j < 3; j++)
			{
				int along = Effects.nextRandom(256);
				// along is 0..255 and marks a point along/256 of the way from old toward new; for
				// example, 128 is the midpoint.
				int sx = oldX - (oldX - px >> 8) * along;
				int sy = oldY - (oldY - py >> 8) * along;
				drawThickLine(gfx, sx >> 12, sy >> 12, sx + AppTHQDAHC.mulFixed(-30000 + Effects.nextRandom(60000), tile) >> 12, sy + AppTHQDAHC.mulFixed(-30000 + Effects.nextRandom(60000), tile) >> 12, (width >> 12) / 2);
			}
		}
	}

	/**
	 * Draws effect.size streaks flying out from (effect.x, effect.y) in 12-bit fixed point. Each
	 * streak is random but keeps the same direction every frame because of the fixed seed.
	 */
	public static final void drawStars(Effects effect)
	{
		int tile = AppTHQDAHC.tileSize;
		Graphics gfx = AppTHQDAHC.graphics;
		Effects.setSeed(effect.seed);
		int scale = (effect.elapsed() << 10) / effect.duration();
		int count = effect.size;
		int ox = effect.x << 12;
		int oy = effect.y << 12;
		// The red and green parts go from 255 at the start down to 155 at the end.
		gfx.setColor(155 + (100 * (1024 - scale) >> 10), 155 + (100 * (1024 - scale) >> 10), 255);
		int thickness;
		// The thickness is held at a minimum of 4096, which is one pixel in 12-bit fixed point.
		if ((thickness = AppTHQDAHC.mulFixed(4096, tile)) < 4096)
		{
			thickness = 4096;
		}
		for (int k = 0; k < count; k++)
		{
			int rx = (-100 + Effects.nextRandom(200)) * AppTHQDAHC.screenWidth;
			int ry = (-100 + Effects.nextRandom(200)) * AppTHQDAHC.screenWidth;
			int range = 512 + Effects.nextRandom(512);
			int dx = rx * scale >> 7;
			int dy = ry * scale >> 7;
			int sx = ox + dx;
			int sy = oy + dy;
			int ratio;
			// Each streak lives until scale reaches its random range of 512..1023. Its trailing
			// length shrinks by (1024 - ratio) / 1024 as it nears that limit.
			if (scale < range && (ratio = (scale << 10) / range) < 1024)
			{
				drawThickLine(gfx, sx >> 12, sy >> 12, sx + (dx * (1024 - ratio) >> 10) >> 12, sy + (dy * (1024 - ratio) >> 10) >> 12, thickness >> 12);
			}
		}
	}

	/**
	 * Draws effect.seed dots fanning out around angle effect.size from (effect.x, effect.y),
	 * seeded by effect.width. These fields are reused here under names that differ from their
	 * role.
	 */
	public static final void drawSparks(Effects effect)
	{
		int scaled = AppTHQDAHC.mulFixed(4096, AppTHQDAHC.tileSize);
		int dotSize;
		if ((dotSize = scaled >> 12) < 1)
		{
			dotSize = 1;
		}
		Graphics gfx = AppTHQDAHC.graphics;
		Effects.setSeed(effect.width);
		int scale = (effect.elapsed() << 10) / effect.duration();
		int count = effect.seed;
		int ox = effect.x << 12;
		int oy = effect.y << 12;
		int angle = effect.size;
		for (int k = 0; k < count; k++)
		{
			int spreadAngle = -35 + Effects.nextRandom(71);
			int dist = Effects.nextRandom(AppTHQDAHC.screenWidth - (AppTHQDAHC.screenWidth / 3));
			// Each spark flies at angle plus a random -35..35 spread.
			int cx = AppTHQDAHC.sinScaled(angle + spreadAngle, 256) * dist;
			int cy = AppTHQDAHC.sinScaled(angle + spreadAngle + 90, 256) * dist;
			int range = 512 + Effects.nextRandom(512);
			int dx = cx * scale >> 7;
			int dy = cy * scale >> 7;
			int sx = ox + dx;
			// The subtracted term is negative, so y grows with the square of scale. For example,
			// scale 512 gives -5000, then -2500, then -37500, which adds about 9 pixels.
			int sy = oy + dy - (((-10000 * scale >> 10) * scale >> 10) * 15);
			int ratio;
			if (scale < range && (ratio = (scale << 10) / range) < 1024)
			{
				gfx.setColor(205 + (50 * (1024 - ratio) >> 10), 205 + (50 * (1024 - ratio) >> 10), 255);
				AppTHQDAHC.fillRect(gfx, sx >> 12, sy >> 12, dotSize, dotSize);
			}
		}
	}

	/**
	 * Draws a beam and burst at the selected unit, 12 pixels above its screen point. scale runs
	 * from 1024 down to 0 here.
	 */
	public static final void drawSun(Effects effect)
	{
		Graphics gfx = AppTHQDAHC.graphics;
		Effects.setSeed(12349);
		int scale = 1024 - (effect.elapsed() << 10) / effect.duration();
		int cy = 0;
		int cx = 0;
		if (AppTHQDAHC.selectedUnit != -1)
		{
			AppTHQDAHC.worldToScreen(AppTHQDAHC.unitX[AppTHQDAHC.selectedUnit], AppTHQDAHC.unitY[AppTHQDAHC.selectedUnit]);
			cx = AppTHQDAHC.cameraTargetX;
			cy = AppTHQDAHC.cameraTargetY - 12;
		}
		int height = cy;
		// With no selection cy stays 0, so the beam is skipped. The beam phase covers the first
		// half of the effect, when scale is above 512.
		if (height != 0 && scale > 512)
		{
			int fade;
			int beamWidth;
			// fade runs from 1024 to 0. For example, a fade of 900 gives a width of 20 * 124 >> 10
			// = 2, so the beam widens toward 5 and then narrows in proportion once fade drops
			// below 256.
			if ((fade = scale - 512 << 1) > 768)
			{
				beamWidth = 20 * (1024 - fade) >> 10;
			}
			else
			{
				beamWidth = 5;
			}
			if (fade < 256)
			{
				beamWidth = beamWidth * fade >> 8;
			}
			gfx.setColor(13434879);
			AppTHQDAHC.fillRect(gfx, cx - beamWidth / 2, 0, beamWidth, height);
			int band = height >> 3;
			if (fade > 512)
			{
				int bandY = (height - band) * 2 * (1024 - fade) >> 10;
				gfx.setColor(16777215);
				AppTHQDAHC.fillRect(gfx, cx - beamWidth / 2, bandY, beamWidth, band);
			}
			gfx.setColor(2293759);
			AppTHQDAHC.drawVLine(gfx, cx - beamWidth / 2, 0, height);
			AppTHQDAHC.drawVLine(gfx, cx + beamWidth / 2, 0, height);
			if (fade > 256)
			{
				gfx.setColor(16777215);
				for (int k = 0; k < 30; k++)
				{
					AppTHQDAHC.fillRect(gfx, cx + (-beamWidth + AppTHQDAHC.randomBelow(beamWidth * 2 + 1)), AppTHQDAHC.randomBelow(height), 1, 1);
				}
			}
		}
		int level;
		// level is the progress, from 0 to 1024, and the flash disc is drawn only in its first
		// half.
		if ((level = 1024 - scale) < 512)
		{
			gfx.setColor(16777215);
			int radius = 0;
			if (level < 384)
			{
				// Worked example: with screenWidth 240 and level 256 the radius is 60 * 256 >> 9 =
				// 30. From level 384 on, the radius shrinks with level.
				radius = (AppTHQDAHC.screenWidth >> 2) * level >> 9;
			}
			else if (level < 1024)
			{
				radius = (AppTHQDAHC.screenWidth >> 2) * (512 - (level - 128)) >> 9;
			}
			gfx.fillArc(cx - radius / 2, cy - radius + (radius >> 2), radius, radius, 0, 360);
		}
		if (level > 412)
		{
			int fade = level - 412 << 1;
			gfx.setColor(16777215);
			Effects.setSeed(9999);
			int px = cx << 12;
			int py = cy << 12;
			for (int k = 0; k < 5; k++)
			{
				int spd = 50000 + Effects.nextRandom(50000);
				int range = 512 + Effects.nextRandom(512);
				// The horizontal velocity is always zero, so each streak moves only vertically and
				// its sideways offset comes from the wobble term.
				int vx = (spd * 0 >> 10) * fade >> 10;
				int vy = (spd * -2000 >> 10) * fade >> 10;
				int wobble = -1000 + Effects.nextRandom(2000);
				int ox = (-vy / 1024) * wobble;
				int oy = (vx / 1024) * wobble;
				int sx = px + vx + ox;
				int sy = py + vy + oy;
				int drop = ((-6000 * fade >> 10) * fade >> 10) * 15;
				int ey = sy - drop;
				int ratio;
				if (fade < range && (ratio = (fade << 10) / range) < 1024)
				{
					AppTHQDAHC.drawLine(gfx, sx >> 12, ey >> 12, sx + (((vx + ox) / 4 * (1024 - ratio)) >> 10) >> 12, ey + (((vy + oy - drop) / 4 * (1024 - ratio)) >> 10) >> 12);
				}
			}
		}
	}

	/**
	 * Draws grains scattered along the line from (effect.x, effect.y) toward (effect.size,
	 * effect.seed) in 8-bit fixed point, only during the second half of the effect.
	 */
	public static final void drawDust(Effects effect)
	{
		Graphics gfx = AppTHQDAHC.graphics;
		int count;
		// At least one grain is drawn, which also keeps the divisions by count below from dividing
		// by zero.
		if ((count = effect.grainCount) < 1)
		{
			count = 1;
		}
		Effects.setSeed(effect.phase);
		int scale;
		if ((scale = (effect.elapsed() << 10) / effect.duration()) > 512)
		{
			scale -= 512;
			int spread = scale * 2;
			int dx0 = (effect.x << 8) - (effect.size << 8);
			int dy0 = (effect.y << 8) - (effect.seed << 8);
			int stepX = dx0 / count;
			int stepY = dy0 / count;
			for (int k = 0; k < count; k++)
			{
				int pick = Effects.nextRandom(count);
				int px = (effect.x << 8) - pick * stepX;
				int py = (effect.y << 8) - pick * stepY;
				int jx = -2000 + Effects.nextRandom(4001);
				// The added term makes each grain fall faster with time and with a higher index k.
				int jy = -2000 + Effects.nextRandom(4001) + ((40 + k) * spread * spread >> 15);
				int shade = 30 * spread >> 10;
				// shade grows from 0 to 30 as spread reaches 1024, giving (225, 195, 110) at the
				// end, while grain size shrinks from up to 4 pixels toward 1.
				gfx.setColor(255 - shade, 255 - (shade * 2), 200 - (shade * 3));
				AppTHQDAHC.fillRect(gfx, px + jx >> 8, py + jy >> 8, 1 + (Effects.nextRandom(4) * (1024 - spread) >> 10), 1 + (Effects.nextRandom(4) * (1024 - spread) >> 10));
			}
		}
	}

	/**
	 * Draws two trails of blobs from the selected unit's screen point, raised 12 pixels, toward
	 * (x, y), using 7-bit fixed point. It assumes selectedUnit is a valid index.
	 */
	public static final void drawRingFx(int x, int y, int power, int startTime, boolean flag, int width)
	{
		int tile = AppTHQDAHC.tileSize;
		Graphics gfx = AppTHQDAHC.graphics;
		int life = AppTHQDAHC.getPosA() - startTime;
		int thickness = AppTHQDAHC.getShotSize(power);
		AppTHQDAHC.worldToScreen(AppTHQDAHC.unitX[AppTHQDAHC.selectedUnit], AppTHQDAHC.unitY[AppTHQDAHC.selectedUnit]);
		int tx = AppTHQDAHC.cameraTargetX << 7;
		int ty = (AppTHQDAHC.cameraTargetY - 12) << 7;
		int sx = x << 7;
		int sy = y << 7;
		int dx = sx - tx;
		int dy = sy - ty;
		int dist = AppTHQDAHC.isqrt(dx * dx + dy * dy);
		// Adding one keeps the unit-vector division defined when the target is on the unit.
		dist++;
		// ux and uy are a direction of length 500 units, about 3.9 pixels, and the trail starts
		// three of these steps out from the unit.
		int ux = dx * 500 / dist;
		int uy = dy * 500 / dist;
		int px = tx + ux * 3;
		int py = ty + uy * 3;
		// Nothing is drawn for the first 100 of life.
		if (life > 100)
		{
			gfx.setColor(flag ? 8926173 : 16742144);
			int steps = dist >> 7;
			for (int k = 0; k < steps; k += 3)
			{
				int rad = 1 + (thickness / 2) + (k / 15) * ((thickness / 20) + 1);
				// After 400 of life the blobs shrink. For example, at a life of 500 the outer
				// radius is divided by 3 and the inner one by 4.
				if (life > 400)
				{
					rad /= 1 + ((life - 400) / 50);
				}
				drawBlob(gfx, px >> 7, py >> 7, AppTHQDAHC.mulFixed(rad << 12, tile) >> 12);
				px += ux;
				py += uy;
			}
			gfx.setColor(flag ? 4456550 : 16777164);
			int hx = AppTHQDAHC.cameraTargetX << 7;
			int hy = (AppTHQDAHC.cameraTargetY - 12) << 7;
			int qx = hx + ux * 3;
			int qy = hy + uy * 3;
			// The inner pass repeats the path with blobs that grow more slowly and fade faster,
			// and flag selects both colors.
			for (int k = 0; k < steps; k += 3)
			{
				int rad;
				if ((rad = 1 + (thickness / 2) + (k / 20) * ((thickness / 20) + 1)) < 1)
				{
					rad = 1;
				}
				if (life > 400)
				{
					rad /= 1 + ((life - 400) / 30);
				}
				drawBlob(gfx, qx >> 7, qy >> 7, AppTHQDAHC.mulFixed(rad << 12, tile) >> 12);
				qx += ux;
				qy += uy;
			}
		}
	}

	/**
	 * Draws in coordinates relative to (x, y), translating the Graphics and restoring it before
	 * returning.
	 */
	public static final void drawPlanet(int x, int y, int radius, int elapsed, int duration, int seed)
	{
		Graphics gfx = AppTHQDAHC.graphics;
		Effects.setSeed(seed);
		gfx.translate(x, y);
		int quarter = duration / 4;
		// Only in the first quarter of the effect, three wedge rays sweep out to the larger screen
		// dimension.
		if (elapsed < quarter)
		{
			gfx.setColor(16777164);
			int rayLen = AppTHQDAHC.sinScaled(90 * elapsed / quarter, AppTHQDAHC.max(AppTHQDAHC.screenWidth, AppTHQDAHC.screenHeight));
			int raySpan = AppTHQDAHC.sinScaled(50 + 130 * elapsed / quarter, 24 * radius / 24);
			for (int k = 0; k < 3; k++)
			{
				gfx.fillArc(-rayLen, -rayLen, 2 * rayLen, 2 * rayLen, 25 + Effects.nextRandom(40) + k * 50 - raySpan / 2, raySpan);
			}
		}
		int haloR = AppTHQDAHC.sinScaled(60 + 120 * elapsed / duration, radius);
		gfx.setColor(16777215);
		gfx.fillArc(-haloR - 2, -haloR - 2, 2 * haloR, 2 * haloR, 0, 360);
		// The core grows and then shrinks along a half sine while its gray level fades from 153 to
		// 0.
		int coreR = AppTHQDAHC.sinScaled(180 * elapsed / duration, radius);
		int shade = 153 * (duration - elapsed) / duration;
		gfx.setColor(shade << 16 | shade << 8 | shade);
		gfx.fillArc(-coreR - 2, -coreR - 2, 2 * coreR, 2 * coreR, 0, 360);
		int rim = duration * 70 / 100;
		for (int k = 0; k < 8; k++)
		{
			int phase = k * k * 110;
			int cur = elapsed - k * 30;
			// k * 0 is zero, so every dot shares the limit rim, which is 70% of duration; each dot
			// starts 30 time units after the previous one.
			int lim = rim - ((k) * 0);
			if (cur > rim / 10 && cur < lim)
			{
				int rr = radius + radius * cur / lim;
				int lift = AppTHQDAHC.sinScaled(120 * cur / lim, radius * 3);
				int dotX = AppTHQDAHC.sinScaled(phase + 90, rr);
				int dotY = -AppTHQDAHC.sinScaled(phase, rr);
				int sz = 12 * (lim - cur) / lim;
				int sh = 153 * elapsed / duration;
				gfx.setColor(sh << 16 | sh << 8 | sh);
				gfx.fillArc(dotX - sz / 2 - lift, dotY - sz / 2 - lift, sz, sz, 0, 360);
			}
		}
		int spots = radius / 3;
		for (int k = 0; k < spots; k++)
		{
			int ang = k * k * 31 % 360;
			int dist;
			if ((dist = elapsed - k * 50) > 0)
			{
				int span = duration;
				// In the first half, debris flies out and rises along a full sine; after that it
				// stays at its outer radius as shrinking puffs.
				if (dist < span / 2)
				{
					int rr = 5 * radius * dist / span;
					int lift = AppTHQDAHC.sinScaled(360 * dist / span, 2 * radius);
					int dotX = AppTHQDAHC.sinScaled(ang + 90, rr);
					int dotY = -AppTHQDAHC.sinScaled(ang, rr) - lift;
					gfx.setColor(0);
					AppTHQDAHC.fillRect(gfx, dotX - 1, dotY - 1, 3, 3);
				}
				else
				{
					int rr = 5 * radius * (span / 2) / span;
					int lift = AppTHQDAHC.sinScaled(180 * dist / span - 90, radius);
					int dotX = AppTHQDAHC.sinScaled(ang + 90, rr);
					int dotY = -AppTHQDAHC.sinScaled(ang, rr);
					int sz = 28 * (span - dist) / span;
					gfx.setColor(13421772);
					gfx.fillArc(dotX - sz / 2, dotY - sz / 2, sz, sz, 0, 360);
					gfx.fillArc(dotX - sz / 2, dotY - sz / 2 - lift, sz, sz, 0, 360);
				}
			}
		}
		// Undoes this method's translation before drawRing, because drawRing applies its own
		// translation to (x, y) and keeping both would offset the ring twice.
		gfx.translate(-x, -y);
		drawRing(x, y, radius, elapsed, duration);
		gfx.translate(x, y);
		for (int k = 0; k < spots; k++)
		{
			int ang = k * k * 61 % 360;
			int dist;
			if ((dist = elapsed - k * 10) > 0)
			{
				int rr = 12 * radius * dist / duration;
				int dotX = AppTHQDAHC.sinScaled(ang + 90, rr);
				int dotY = -AppTHQDAHC.sinScaled(ang, rr);
				gfx.setColor(0);
				AppTHQDAHC.fillRect(gfx, dotX - 1, dotY - 1, 2, 2);
			}
		}
		gfx.translate(-x, -y);
	}

	/**
	 * Draws four gray puffs that start one after another once elapsed passes duration / 20, each
	 * grows and shrinks along a half sine and shifts up and left with k.
	 */
	private static void drawRing(int x, int y, int radius, int elapsed, int duration)
	{
		Graphics gfx;
		(gfx = AppTHQDAHC.graphics).translate(x, y);
		int band = duration / 20;
		if (elapsed > band)
		{
			int step = (duration - band) / 8;
			for (int k = 0; k < 4; k++)
			{
				int dist;
				if ((dist = elapsed - band - k * step) > 0)
				{
					int span = duration - k * step - ((4 - k) * step);
					int lift = -AppTHQDAHC.sinScaled(150 * (elapsed - band) / span, (radius / 2) * 15 / 10);
					int ox = -k * ((radius / 2) * 7 / 10);
					int oy = -k * ((radius / 2) * 7 / 10) + lift;
					int rad = radius / 2 + (radius / 2 * (4 - k) / 4);
					int circleR = AppTHQDAHC.sinScaled(180 * dist / span, rad);
					int shade = 153 * dist / span;
					gfx.setColor(shade << 16 | shade << 8 | shade);
					gfx.fillArc(ox - circleR, oy - circleR, 2 * circleR, 2 * circleR, 0, 360);
				}
			}
		}
		gfx.translate(-x, -y);
	}

	/**
	 * Draws four rising fire blobs at (effect.x, effect.y) and six smoke blobs starting 15000
	 * units above them, in 12-bit fixed point.
	 */
	public static final void drawFlames(Effects effect)
	{
		int tile = AppTHQDAHC.tileSize;
		Graphics gfx = AppTHQDAHC.graphics;
		Effects.setSeed(effect.seed);
		int scale = (effect.elapsed() << 10) / effect.duration();
		int width = effect.width;
		int originX = effect.x;
		int originY = effect.y;
		int drop = -(1000 + Effects.nextRandom(3000));
		for (int k = 0; k < 4; k++)
		{
			int rx = 5000 + Effects.nextRandom(40000);
			int range = 400 + Effects.nextRandom(624);
			int vx = (rx * 0 >> 10) * scale >> 10;
			int vy = (rx * drop >> 10) * scale >> 10;
			int wob = -800 + Effects.nextRandom(1600);
			int ox = (-vy / 1024) * wob;
			int oy = (vx / 1024) * wob;
			int px = originX + vx + ox;
			int py = originY + vy + oy;
			int ratio;
			if (scale < range && (ratio = (scale << 10) / range) < 1024)
			{
				int len;
				// len rises to about half the width and then falls back, like a triangle. For
				// example, width 20 with ratio 256 gives 5, and with ratio 768 gives 20 - 1 - 15 =
				// 4.
				if ((len = width * ratio >> 10) > (width / 2) - 1)
				{
					len = width - 1 - len;
				}
				// band goes from 0 to 3 as a blob ages, picking the next color of the fire ramp.
				int band = 4 * ratio >> 10;
				int col = 0;
				switch (band)
				{
					case 0:
					col = AppTHQDAHC.packRgb(255, 255, 153);
					break;
					case 1:
					col = AppTHQDAHC.packRgb(250, 121, 17);
					break;
					case 2:
					col = AppTHQDAHC.packRgb(204, 51, 0);
					break;
					case 3:
					col = AppTHQDAHC.packRgb(146, 35, 0);
				}
				gfx.setColor(col);
				drawBlob(gfx, px >> 12, py >> 12, AppTHQDAHC.mulFixed(len << 12, tile) >> 12);
			}
		}
		int ex = effect.x + 0;
		int ey = effect.y - 15000;
		for (int k = 0; k < 6; k++)
		{
			int rx = 10000 + Effects.nextRandom(80000);
			int range = 512 + Effects.nextRandom(512);
			int vx = (rx * 0 >> 10) * scale >> 10;
			int vy = (rx * -3000 >> 10) * scale >> 10;
			int wob = -512 + Effects.nextRandom(1024);
			int ox = (-vy / 1024) * wob;
			int oy = (vx / 1024) * wob;
			int px = ex + vx + ox;
			int py = ey + vy + oy;
			int ratio;
			if (scale < range && (ratio = (scale << 10) / range) < 1024)
			{
				int len;
				if ((len = width * ratio >> 10) > (width / 2) - 1)
				{
					len = width - 1 - len;
				}
				// Here band is 1 for young blobs and 0 for old ones, so the smoke changes color as
				// it ages.
				int band = 2 * (1024 - ratio) >> 10;
				int col = 0;
				switch (band)
				{
					case 0:
					col = AppTHQDAHC.packRgb(51, 51, 51);
					break;
					case 1:
					col = AppTHQDAHC.packRgb(100, 76, 40);
				}
				gfx.setColor(col);
				drawBlob(gfx, px >> 12, py >> 12, AppTHQDAHC.mulFixed(len << 12, tile) >> 12);
			}
		}
	}

	/**
	 * effect.phase scales the effect, with 1024 as full size. For example, a phase of 1024 gives
	 * 10 puffs with a size limit of 13, and a phase below 103 gives none.
	 */
	public static final void drawSmoke(Effects effect)
	{
		Graphics gfx = AppTHQDAHC.graphics;
		Effects.setSeed(effect.seed);
		int scale = (effect.elapsed() << 10) / effect.duration();
		int sizeFx = effect.phase;
		int spread = 13 * sizeFx >> 10;
		int count = 10 * sizeFx >> 10;
		int originX = effect.x;
		int originY = effect.y;
		for (int k = 0; k < count; k++)
		{
			int rx = 10000 + Effects.nextRandom(80000 * sizeFx >> 10);
			int range = 512 + Effects.nextRandom(512);
			int vx = (rx * 0 >> 10) * scale >> 10;
			int vy = (rx * -3000 >> 10) * scale >> 10;
			int wob = -512 + Effects.nextRandom(1024);
			int ox = (-vy / 1024) * wob;
			int oy = (vx / 1024) * wob;
			int px = originX + vx + ox;
			int py = originY + vy + oy;
			int ratio;
			if (scale < range && (ratio = (scale << 10) / range) < 1024)
			{
				int len;
				if ((len = spread * ratio >> 10) > (spread / 2) - 1)
				{
					len = spread - 1 - len;
				}
				int band = 2 * (1024 - ratio) >> 10;
				int col = 0;
				switch (band)
				{
					case 0:
					col = AppTHQDAHC.packRgb(120, 131, 181);
					break;
					case 1:
					col = AppTHQDAHC.packRgb(170, 190, 240);
				}
				gfx.setColor(col);
				// Unlike the other blob effects, this radius is not scaled by tileSize.
				drawBlob(gfx, px >> 12, py >> 12, len);
			}
		}
	}

	/**
	 * Works the same way as drawSmoke, except that the blob size limit comes from effect.width
	 * times phase and the radius is scaled by tileSize.
	 */
	public static final void drawEmbers(Effects effect)
	{
		int tile = AppTHQDAHC.tileSize;
		Graphics gfx = AppTHQDAHC.graphics;
		Effects.setSeed(effect.seed);
		int scale = (effect.elapsed() << 10) / effect.duration();
		int sizeFx = effect.phase;
		int spread = effect.width * sizeFx >> 10;
		int count = 10 * sizeFx >> 10;
		int originX = effect.x;
		int originY = effect.y;
		for (int k = 0; k < count; k++)
		{
			int rx = 10000 + Effects.nextRandom(80000 * sizeFx >> 10);
			int range = 512 + Effects.nextRandom(512);
			int vx = (rx * 0 >> 10) * scale >> 10;
			int vy = (rx * -3000 >> 10) * scale >> 10;
			int wob = -512 + Effects.nextRandom(1024);
			int ox = (-vy / 1024) * wob;
			int oy = (vx / 1024) * wob;
			int px = originX + vx + ox;
			int py = originY + vy + oy;
			int ratio;
			if (scale < range && (ratio = (scale << 10) / range) < 1024)
			{
				int len;
				if ((len = spread * ratio >> 10) > (spread / 2) - 1)
				{
					len = spread - 1 - len;
				}
				int band = 2 * (1024 - ratio) >> 10;
				int col = 0;
				switch (band)
				{
					case 0:
					col = AppTHQDAHC.packRgb(51, 51, 51);
					break;
					case 1:
					col = AppTHQDAHC.packRgb(100, 76, 40);
				}
				gfx.setColor(col);
				drawBlob(gfx, px >> 12, py >> 12, AppTHQDAHC.mulFixed(len << 12, tile) >> 12);
			}
		}
	}

	public static final void drawRays(Effects effect)
	{
		int tile = AppTHQDAHC.tileSize;
		Graphics gfx = AppTHQDAHC.graphics;
		Effects.setSeed(effect.seed);
		int scale = (effect.elapsed() << 10) / effect.duration();
		int size = effect.size;
		// Worked example: size 100 gives 3 + 5 = 8 rays, 45 degrees apart. The loop runs rays + 1
		// times, so the first ray, at one step, is drawn again after a full turn.
		int rays = 3 + 10 * size / 200;
		int originX = effect.x;
		int originY = effect.y;
		int angle = 0;
		int step = 360 / rays;
		int len = AppTHQDAHC.mulFixed(600 << 12, tile) >> 12;
		int rad = AppTHQDAHC.mulFixed(4096, tile) >> 12;
		for (int k = 0; k < rays + 1; k++)
		{
			int shade = Effects.nextRandom(40);
			gfx.setColor(255 - shade, 255 - shade, 255);
			int vx = AppTHQDAHC.sinScaled(angle += step, len * (size / 2 + 50)) * scale >> 10;
			int vy = AppTHQDAHC.sinScaled(angle + 90, len * (size / 2 + 50)) * scale >> 10;
			// Each ray reaches from scale squared to scale of its full length, so it leaves a gap
			// at the center that grows as the effect goes on.
			drawThickLine(gfx, originX + (vx * scale >> 10) >> 12, originY + (vy * scale >> 10) >> 12, originX + vx >> 12, originY + vy >> 12, rad);
		}
	}

	public static final void drawSparkleRing(Effects effect)
	{
		int tile = AppTHQDAHC.tileSize;
		Graphics gfx = AppTHQDAHC.graphics;
		int scale = (effect.elapsed() << 10) / effect.duration();
		int originX = effect.x;
		int originY = effect.y;
		int wave = AppTHQDAHC.sinScaled(scale * 360 * 2 >> 10, 256);
		int squared;
		int delta = (squared = wave * wave * 5) < 0 ? -squared : squared;
		// effect.phase gains wave squared times 5 on each call, so the ring's growth depends on
		// how many frames draw it and not only on elapsed time.
		effect.phase += delta;
		int phase = effect.phase;
		for (int k = 0; k < 3; k++)
		{
			int shade;
			if ((shade = (150 * (3 - k) * (1024 - scale)) >> 10) < 100)
			{
				shade = 100;
			}
			if (shade > 255)
			{
				shade = 255;
			}
			gfx.setColor(shade, shade, 255);
			// Each of the three inner rings is smaller by delta * k * 3 in phase and by 3 * k
			// pixels.
			int rad = AppTHQDAHC.mulFixed(((scale * ((phase - (delta * k * 3)) / 20000) >> 10) - k * 3) << 12, tile) >> 12;
			AppTHQDAHC.drawCircle(gfx, (originX >> 12) - rad / 2, (originY >> 12) - rad / 2, rad, rad);
		}
	}

	public static final void drawDisc(Effects effect)
	{
		int tile = AppTHQDAHC.tileSize;
		Graphics gfx = AppTHQDAHC.graphics;
		int scale = (effect.elapsed() << 10) / effect.duration();
		int originX = effect.x;
		int originY = effect.y;
		int shade;
		// Brightness falls with progress and is clamped to the range 100..255.
		if ((shade = (360 * (1024 - scale)) >> 10) < 100)
		{
			shade = 100;
		}
		if (shade > 255)
		{
			shade = 255;
		}
		gfx.setColor(shade, shade, 255);
		// The radius shrinks from 512 to 0 as scale goes from 0 to 1024.
		int rad = AppTHQDAHC.mulFixed((1024 - scale >> 1) << 12, tile) >> 12;
		AppTHQDAHC.drawCircle(gfx, originX - rad / 2, originY - rad / 2, rad, rad);
		// Releasing happens after this frame's disc is drawn.
		if (Effects.releaseDiscs)
		{
			effect.release();
		}
	}

	public static final void drawRings(Effects effect)
	{
		Graphics gfx = AppTHQDAHC.graphics;
		int scale = (effect.elapsed() << 10) / effect.duration();
		int originX = effect.x;
		int originY = effect.y;
		int shade;
		if ((shade = (360 * (1024 - scale)) >> 10) < 100)
		{
			shade = 100;
		}
		if (shade > 255)
		{
			shade = 255;
		}
		gfx.setColor(shade, shade, 255);
		int count = 4;
		// A width of 1 draws a single circle that grows twice as fast; otherwise four circles
		// start 150 time units apart.
		if (effect.width == 1)
		{
			count = 1;
		}
		for (int k = 0; k < count; k++)
		{
			int d;
			if (count == 1)
			{
				d = (effect.elapsed() << 10) / (effect.duration() / 2);
			}
			else
			{
				d = (effect.elapsed() - k * 150 << 10) / effect.duration();
			}
			AppTHQDAHC.drawCircle(gfx, originX - d / 2, originY - d / 2, d, d);
		}
	}

	/**
	 * effect.seed holds the starting y, and the sprite rises by up to screenHeight / 16 over the
	 * effect while effect.y is rewritten to match.
	 */
	public static final void drawIconTop(Effects effect)
	{
		Graphics gfx = AppTHQDAHC.graphics;
		int scale = (effect.elapsed() << 10) / effect.duration();
		int size = effect.size;
		int off = ((AppTHQDAHC.screenHeight >> 4) * scale) >> 10;
		effect.y = effect.seed - off;
		AppTHQDAHC.paintSpriteAt(gfx, 53, effect.x, effect.y, size);
	}

	/**
	 * Works like drawIconTop, but with sprite 54, a size smaller by 2, and a rise of up to
	 * screenHeight / 4.
	 */
	public static final void drawIconBottom(Effects effect)
	{
		Graphics gfx = AppTHQDAHC.graphics;
		int scale = (effect.elapsed() << 10) / effect.duration();
		int size = effect.size - 2;
		int off = ((AppTHQDAHC.screenHeight >> 2) * scale) >> 10;
		effect.y = effect.seed - off;
		AppTHQDAHC.paintSpriteAt(gfx, 54, effect.x, effect.y, size);
	}

	/**
	 * Chooses a stage from the progress value: nothing below 128, a black screen with the selected
	 * unit up to 255, a moving disc with a puff trail up to 511, a growing half-disc up to 799,
	 * and after that a single pending burst.
	 */
	public static final void drawScene(Effects effect)
	{
		Graphics gfx = AppTHQDAHC.graphics;
		int vx0 = AppTHQDAHC.offsetX;
		int vy0 = AppTHQDAHC.offsetY;
		int sel = AppTHQDAHC.selectedUnit;
		int screenH = AppTHQDAHC.screenHeight;
		int screenW = AppTHQDAHC.screenWidth;
		Effects.setSeed(99999);
		int scale;
		if ((scale = (effect.elapsed() << 10) / effect.duration()) < 128)
		{
			return;
		}
		if (scale < 256)
		{
			gfx.setColor(0);
			AppTHQDAHC.fillRect(gfx, vx0, vy0, screenW, screenH);
			if (sel != -1)
			{
				AppTHQDAHC.drawUnit(sel, AppTHQDAHC.unitKinds[sel], AppTHQDAHC.unitX[sel], AppTHQDAHC.unitY[sel], AppTHQDAHC.getSpriteId(sel));
			}
		}
		else if (scale < 512)
		{
			scale -= 256;
			gfx.setColor(0);
			AppTHQDAHC.fillRect(gfx, vx0, vy0, screenW, screenH);
			if (sel != -1)
			{
				AppTHQDAHC.drawUnit(sel, AppTHQDAHC.unitKinds[sel], AppTHQDAHC.unitX[sel], AppTHQDAHC.unitY[sel], AppTHQDAHC.getSpriteId(sel));
			}
			int sunX = vx0 + (screenW / 2) + (screenW / 3);
			int sunY = vy0 + (screenH / 3);
			int hx = vx0 + (screenW / 15);
			int hy = vy0 + (screenH / 15);
			int dxs = sunX - hx;
			int dys = sunY - hy;
			// The diameter shrinks from screenW / 3 + screenW / 4 down to screenW / 3 as this
			// stage goes on, while the center moves from the sun point toward the top-left point;
			// a scale of 128 is halfway.
			int sunR = (screenW / 3) + ((screenW / 4) * (256 - scale) >> 8);
			int mx = sunX - (dxs * scale >> 8);
			int my = sunY - (dys * scale >> 8);
			gfx.setColor(255, 180, 20);
			gfx.fillArc(mx - sunR / 2, my - sunR / 2, sunR, sunR, 0, 360);
			gfx.setColor(127, 90, 10);
			int innerR = sunR - (sunR >> 2);
			gfx.fillArc(mx - (innerR >> 1) - (innerR >> 4), my - (innerR >> 1) - (innerR >> 4), innerR, innerR, 0, 360);
			int puff = screenW / 7;
			// Reseeded from getPosB, so the puffs flicker between frames, unlike the fixed seed
			// used above.
			Effects.setSeed(AppTHQDAHC.getPosB());
			int px = mx + dxs / 6;
			int py = my + dys / 3;
			for (int k = 1; k < 12; k++)
			{
				// The puff brightness falls with k, from 255 for the first cluster to 55 + 200 /
				// 11 for the last.
				int shade = 55 + 200 / k;
				gfx.setColor(shade, shade / 2, shade / 4);
				for (int j = 0; j < 15; j++)
				{
					int rad = screenW / 30 + Effects.nextRandom(screenW / 40);
					drawBlob(gfx, px + (-puff + Effects.nextRandom(puff * 2)), py + (-puff + Effects.nextRandom(puff * 2)), rad);
				}
				px += dxs / 10;
				py += dys / 5;
			}
		}
		else if (scale < 800)
		{
			scale -= 512;
			gfx.setColor(0);
			AppTHQDAHC.fillRect(gfx, vx0, vy0, screenW, screenH);
			if (scale < 576)
			{
				gfx.setColor(16777215);
				// Worked example: with screenH 320 and a stage scale of 64 the half-disc is 3 *
				// 320 * 64 >> 6 = 960 pixels across.
				int wv = ((3 * (screenH * scale)) >> 6);
				int hv = ((3 * (screenH * scale)) >> 6);
				gfx.fillArc(vx0 - wv / 2, vy0 - hv / 2, wv, hv, 180, 180);
			}
			else
			{
				gfx.setColor(16777215);
				AppTHQDAHC.fillRect(gfx, vx0, vy0, screenW, screenH);
			}
			if (sel != -1)
			{
				gfx.setColor(1118481);
				int wv = screenW * 2;
				AppTHQDAHC.worldToScreen(AppTHQDAHC.unitX[sel], AppTHQDAHC.unitY[sel]);
				gfx.fillArc(AppTHQDAHC.cameraTargetX - wv / 2 - 1, AppTHQDAHC.cameraTargetY - wv / 2 - 5, wv, wv, 305, 20);
				AppTHQDAHC.drawUnit(sel, AppTHQDAHC.unitKinds[sel], AppTHQDAHC.unitX[sel], AppTHQDAHC.unitY[sel], AppTHQDAHC.getSpriteId(sel));
			}
		}
		else
		{
			// Clearing the flag after spawning means the burst is created only once, however many
			// more frames reach this stage.
			if (Effects.burstPending)
			{
				AppTHQDAHC.worldToScreen(200000, 700000);
				Effects.spawnBurst(AppTHQDAHC.cameraTargetX, AppTHQDAHC.cameraTargetY, 10, 60);
				Effects.burstPending = false;
			}
			return;
		}
	}
}

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQDAHC extends MIDlet implements PlayerListener, Runnable {

	public final void start() {
		synchronized (MIDLET_MUTEX) {
			// state 0 means not started, 1 running and 2 paused. Only the first call initializes.
			// It enters paused so that resume() runs its full wake-up path.
			if (state == 0) {
				state = 2;
				attachMidlet(this);
				loadResources();
				resume();
				display.setCurrent(canvas);
				startThread();
			}
		}
	}

	public static final void tick() {
		synchronized (MIDLET_MUTEX) {
			frameCount++;
			Cursor.advance();
		}
	}

	// Blocks until the shared lock is free.
	public static final void awaitLock() {
		synchronized (MIDLET_MUTEX) {
		}
	}

	public static final void pauseSync() {
		synchronized (MIDLET_MUTEX) {
			pause();
		}
	}

	public static final void resumeGame() {
		resume();
	}

	public static final void renderFrame(Graphics g, int p1, int p2) {
		synchronized (MIDLET_MUTEX) {
			paintBase(g, p1, p2);
			// While paused, the bottom bar is drawn above the base layer and below the overlay and
			// report.
			if (isPaused())
				drawBottomBar(g);
			paintOverlay(g, p1, p2);
			paintReport(g, p1, p2);
		}
	}

	private static final void drawBottomBar(Graphics g) {
		// Coordinates assume a 240 by 304 screen. Anchor 17 is HCENTER|TOP and 36 is LEFT|BOTTOM.
		int barH = scaleValue(44, 101);
		g.setColor(0);
		fillBox(g, 0, 304 - barH, 240, barH);
		g.setColor(0xCCCCCC);
		strokeLine(g, 1, 304 - barH + 2, 238, 304 - barH + 2);
		g.setFont(getDefaultFont());
		g.drawString(getBarTitle(), 120, 304 - barH + 6, 17);
		g.drawString(getBarFooter(), 2, 302, 36);
	}

	public static final boolean isPaused() {
		return state == 2;
	}

	public static final void resume() {
		flushState();
		clearKeys();
		if (state == 2) {
			state = 1;
			resumeCache();
			resumeSound();
			onResume();
			markDirty(true);
			canvas.refresh();
		}
	}

	public static final void pause() {
		// Once the thread is stale, pausing is skipped.
		if (threadStale) return;
		if (state == 1) {
			state = 2;
			flushState();
			clearKeys();
			onPause();
			markDirty(true);
			pauseCache();
			pauseSound();
			canvas.refresh();
		}
	}

	public static void requestPause() {
		synchronized (MIDLET_MUTEX) {
			pause();
		}
	}

	public static void handleBack() {
		synchronized (MIDLET_MUTEX) {
			stopCache();
			stopGame();
			if (getScreen() == 10)
				return;
			showMenu();
		}
	}

	// Pauses the game when the loop notices a gap of more than three seconds.
	public static void awaitReady() {
		// A 200 ms sleep that takes over three seconds to return suggests the app was suspended. A
		// paused2 of 0 skips the first check.
		while (!isThreadStale(1)) {
			long now = System.currentTimeMillis();
			if (paused2 != 0 && now - paused2 > 3000) {
				if (isTimeoutAllowed()) {
					requestPause();
					paused2 = 0;
				}
			}
			paused2 = now;
			try {
				Thread.sleep(200L);
			} catch (Exception _ex) {
			}
		}
	}

	private static boolean isTimeoutAllowed() { return true; }

	// ---- Accessors ----

	public static final int getTicks() {
		return cache.ticks;
	}

	public static final int getProgress() {
		// Elapsed ticks between cameraY and cameraZ. At cameraZ, processTick fires action 57.
		return fraction(getTicks() - cameraY, cameraZ - cameraY);
	}

	public static final int getScreen() {
		return bossState;
	}

	public static final Cursor getCache() {
		return cache;
	}

	// ---- Slot queries ----
	public static final String getPrimaryLabel() {
		// Slot 0 falls back to slot 5. Returns null when both are empty.
		int s = boundsTable[0];
		if (s == -128) s = boundsTable[5];
		if (s == -128) return null;
		return getStringAt(s);
	}

	public static final String getSecondaryLabel() {
		// Slot 1 falls back to slot 3.
		int s = boundsTable[1];
		if (s == -128) s = boundsTable[3];
		if (s == -128) return null;
		return getStringAt(s);
	}

	public static final boolean triggerSlot(int i) {
		int s = boundsTable[i];
		if (s == -128)
			return false;
		processAction(s);
		return true;
	}

	public static final int getQueueSize() {
		return cameraTargetX;
	}

	public static final int getCursorPos() {
		return cacheA[bossState];
	}

	public static final void setCursorPos(int pos) {
		cacheA[bossState] = pos;
		// A selection move asks only for a partial redraw.
		markDirty(false);
	}

	public static final String getQueueLabel(int i) {
		return getStringAt(blockedIds[i]);
	}

	public static final int getQueueItem(int i) {
		// Returns -128 past the end of the queue.
		if (cameraTargetX <= i)
			return -128;
		return blockedIds[i];
	}

	public static final void markDirty(boolean paletteChanged) {
		dirty = true;
		// A requested full redraw stays set until paintScreen consumes it.
		fullRedraw = paletteChanged || fullRedraw;
	}

	private static final boolean needsRedraw() {
		// A nonzero low byte in table 0, field 1 makes the screen redraw on every tick.
		boolean timeDirty = (readTable(0, bossState, 1) & 255) != 0;
		if (dirty || timeDirty || isPaused())
			return true;
		return false;
	}

	public static final boolean hasPendingDraw() {
		if (redrawAll || isPaused())
			return true;
		return false;
	}

	public static final void resumeCache() {
		cache.resume();
	}

	public static final void pauseCache() {
		cache.pause();
	}

	public static final void stopCache() {
		cache.stop();
	}

	public static final void setInputHandler(Effect actor) {
		activeActor = actor;
	}

	// angleTable links each screen to the screen it was entered from.
	private static final void changeScreen(int newScreen, boolean forward) {
		// Moving to a screen that already has a back-link unwinds the chain from the current
		// screen, clearing each link until it reaches newScreen or 0. Otherwise newScreen records
		// the current screen as its parent. With forward set, the current screen's link is simply
		// dropped.
		int oldScreen = bossState;
		if (!forward) {
			if (angleTable[newScreen] != 0) {
				for (int prev = oldScreen; prev != newScreen && prev != 0;) {
					int next = angleTable[prev];
					angleTable[prev] = 0;
					prev = next;
				}
			} else {
				angleTable[newScreen] = oldScreen;
			}
		} else {
			angleTable[oldScreen] = 0;
		}
		// While finished is set, refreshScreen does nothing, so exit and enter hooks can't rebuild
		// slots for a screen that is only half switched.
		finished = true;
		exitScreen();
		bossState = newScreen;
		enterScreen();
		finished = false;
		// A full redraw is requested only when the screen actually changed.
		markDirty(oldScreen != newScreen);
	}

	private static final boolean useSlot(int s) {
		if (boundsTable[s] != -128) {
			triggerSlot(s);
			clearKeys();
			return true;
		}
		return false;
	}

	public static final boolean handleKeyPress(int key) {
		// Key 8 uses slot 5 and key -16 uses slot 4 when those are filled. Any other key becomes
		// action -key.
		if (key == 8 && useSlot(5))
			return true;
		if (key == -16 && useSlot(4))
			return true;
		if (processAction(-key))
			return true;
		return false;
	}

	public static final void setPendingAction(int i) {
		pendingAction = i;
	}

	public static final boolean runPendingAction() {
		if (pendingAction != -1)
			return processAction(pendingAction);
		return false;
	}

	public static final boolean processAction(int action) {
		// Clearing first means a pending action runs at most once, even if it fails.
		pendingAction = -1;
		if (itemLimit > 0) {
			int old = itemIndex2;
			switch (bossState) {
			case 0x18:
			case 0x21:
			case 0x25:
			case 0x2E:
				itemIndex2 = stepIndex(itemIndex2, itemLimit, true);
				break;
			default:
				break;
			}
			if (itemIndex2 != old) {
				markDirty(false);
				setScoreForState(itemIndex2);
			}
		}
		if (activeActor != null && activeActor.getAction() == action) {
			activeActor.activate();
			refreshSelection();
			return true;
		}
		int oldScreen = bossState;
		// def packs three fields. The low byte is the condition, bits 8 to 15 are the op, and the
		// signed top half is the code. For example, 0x00070503 means condition 3, op 5, code 7.
		int def = getSlotAction(action);
		if (!checkCondition(def & 255))
			return false;
		int sound = def >> 8 & 255;
		dispatchOp(sound);
		// If the op already switched screens, the code is not run, so it can't act on the new
		// screen.
		if (oldScreen == bossState)
			return executeCode(def >> 16);
		return false;
	}

	private static final void dispatchOp(int b) {
		switch (b) {
		case 1:
			doAction1();
			return;
		case 2:
			doAction2();
			return;
		case 3:
			doAction3();
			return;
		case 4:
			clearSplash();
			return;
		case 5:
			doAction5();
			return;
		case 6:
			doAction6();
			return;
		case 7:
			doAction7();
			return;
		case 8:
			doAction8();
			return;
		case 9:
			doAction9();
			return;
		case 0xA:
			doAction10();
			return;
		case 0xB:
			doAction11();
			return;
		case 0xC:
			doAction12();
			return;
		case 0xD:
			doAction13();
			return;
		case 0xE:
			doAction14();
			return;
		case 0xF:
			doAction15();
			return;
		case 0x10:
			doAction16();
			return;
		case 0x11:
			return;
		case 0x12:
			doAction18();
			return;
		case 0x13:
			doAction19();
			return;
		case 0x14:
			doAction20();
			return;
		case 0x15:
			doAction21();
			return;
		case 0x16:
			doAction22();
			return;
		case 0x17:
			doAction23();
			return;
		case 0x18:
			doAction24();
			return;
		case 0x19:
			return;
		case 0x1A:
			doAction26();
			return;
		case 0x1B:
			doAction27();
			return;
		case 0x1C:
			doAction28();
			return;
		case 0x1D:
			doAction29();
			return;
		case 0x1E:
			doAction30();
			return;
		case 0x1F:
			doAction31();
			return;
		case 0x20:
			doAction32();
			return;
		case 0x21:
			doAction33();
			return;
		case 0x22:
			doAction34();
			return;
		case 0x23:
			doAction35();
			return;
		case 0x24:
			doAction36();
			return;
		case 0x25:
			doAction37();
			return;
		case 0x26:
			doAction38();
			return;
		case 0x27:
			doAction39();
			return;
		case 0x28:
			doAction40();
			return;
		case 0x29:
			doAction41();
			return;
		case 0x2A:
			doAction42();
			return;
		case 0x2B:
			doAction43();
			return;
		case 0x2C:
			doAction44();
			return;
		case 0x2D:
			doAction45();
			return;
		case 0x2E:
			doAction46();
			return;
		case 0x2F:
			doAction47();
			return;
		case 0x30:
			doAction48();
			return;
		}
	}

	private static final void runSoundOp(int b) {
		if (b == 255)
			return;
		playSound(b);
	}

	private static final void activateCurrentItem() {
		int n = cacheA[bossState];
		processAction(blockedIds[n]);
	}

	// 0: nothing, -1: quit, -2: current item, -3: handled, -4: back, 60 and up: chain, else: screen.
	private static final boolean executeCode(int code) {
		if (code == 0)
			return false;
		if (code == -3)
			return true;
		if (code == -2) {
			activateCurrentItem();
			return true;
		}
		if (code == -1) {
			exitApp();
			return true;
		}
		if (code == -4) {
			changeScreen(angleTable[bossState], true);
			return true;
		}
		if (code >= 60) {
			runChain(code);
			return true;
		}
		changeScreen(code, false);
		return true;
	}

	private static final void exitApp() {
		// Screen 0 draws nothing, so any paint after exit stays blank.
		bossState = 0;
		clearSlots();
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	private static final void runChain(int code) {
		// Chain entries share processAction's packing, but the code is shifted unsigned, so it is
		// read as 0 to 65535. The scan stops at the first entry whose condition holds, so every
		// chain must contain one.
		int index = readTable(2, code - 0x3c, 0);
		int def;
		do
			def = readTable(3, index++, 0);
		while (!checkCondition(def & 255));
		dispatchOp(def >> 8 & 255);
		executeCode(def >>> 16);
	}

	// Values above 127 negate the condition.
	private static final boolean checkCondition(int condition) {
		boolean result = true;
		switch (condition & 127) {
		case 1:
			result = isFlagSet();
			break;
		case 2:
			result = isLocked();
			break;
		case 3:
			result = isGameLinkEnabled();
			break;
		case 4:
			result = isBossPhase();
			break;
		case 5:
			result = isNewRecord();
			break;
		case 6:
			result = isCurrentUnlocked();
			break;
		case 7:
			result = canAdvance();
			break;
		case 8:
			result = isAutoPlay();
			break;
		case 9:
			result = isMusicRunning();
			break;
		case 0x0A:
			result = hasMultipleItems();
			break;
		case 0x0B:
			result = hasOrientationChanged();
			break;
		case 0x0C:
			result = isBonusPhase();
			break;
		case 0x0D:
			result = isLevelActive();
			break;
		case 0x0E:
			result = isNoteStart();
			break;
		case 0x0F:
			result = isRestNote();
			break;
		case 0x10:
			result = isRepeatedTone();
			break;
		case 0x11:
			result = isRepeatedRest();
			break;
		case 0x12:
			result = hasNextSequence();
			break;
		case 0x13:
			result = isMessagePending();
			break;
		default:
			break;
		}
		if (condition > 127) {
			if (!result)
				return true;
			return false;
		}
		return result;
	}

	// ---- Paint ----

	public static final void paintScreen(Graphics g) {
		currentTick = getTicks();
		if (!needsRedraw())
			return;
		// Flags are consumed before drawing, so a markDirty issued while drawing schedules another
		// frame instead of being lost.
		dirty = false;
		redrawAll = fullRedraw;
		fullRedraw = false;
		beginFrame(g);
		// Screens 0, 49 and any above 59 draw nothing between beginFrame and endFrame2.
		switch (bossState) {
		case 0:
		default:
			break;
		case 1:
			drawScreen1();
			break;
		case 2:
			drawScreen2();
			break;
		case 3:
			drawScreen3();
			break;
		case 4:
			drawScreen4();
			break;
		case 5:
			drawScreen5();
			break;
		case 6:
			drawScreen6();
			break;
		case 7:
			drawScreen7();
			break;
		case 8:
			drawScreen8();
			break;
		case 9:
			drawScreen9();
			break;
		case 0xA:
			runSplash();
			break;
		case 0xB:
			drawScreen11();
			break;
		case 0xC:
			drawScreen12();
			break;
		case 0xD:
			drawScreen13();
			break;
		case 0xE:
			drawScreen14();
			break;
		case 0xF:
			drawScreen15();
			break;
		case 0x10:
			drawScreen16();
			break;
		case 0x11:
			drawScreen17();
			break;
		case 0x12:
			drawScreen18();
			break;
		case 0x13:
			drawScreen19();
			break;
		case 20:
			drawScreen20();
			break;
		case 21:
			drawScreen21();
			break;
		case 0x16:
			drawScreen22();
			break;
		case 0x17:
			drawScreen23();
			break;
		case 0x18:
			drawScreen24();
			break;
		case 0x19:
			drawScreen25();
			break;
		case 0x1A:
			drawScreen26();
			break;
		case 0x1B:
			drawScreen27();
			break;
		case 28:
			drawScreen28();
			break;
		case 0x1D:
			drawScreen29();
			break;
		case 0x1E:
			drawScreen30();
			break;
		case 0x1F:
			drawScreen31();
			break;
		case 0x20:
			drawScreen32();
			break;
		case 0x21:
			drawScreen33();
			break;
		case 0x22:
			drawScreen34();
			break;
		case 0x23:
			drawScreen35();
			break;
		case 0x24:
			drawScreen36();
			break;
		case 0x25:
			drawScreen37();
			break;
		case 0x26:
			drawScreen38();
			break;
		case 0x27:
			drawScreen39();
			break;
		case 0x28:
			drawScreen40();
			break;
		case 0x29:
			drawScreen41();
			break;
		case 0x2A:
			drawScreen42();
			break;
		case 0x2B:
			drawScreen43();
			break;
		case 0x2C:
			drawScreen44();
			break;
		case 0x2D:
			drawScreen45();
			break;
		case 0x2E:
			drawScreen46();
			break;
		case 0x2F:
			drawScreen47();
			break;
		case 0x30:
			drawScreen48();
			break;
		case 0x32:
			drawScreen50();
			break;
		case 0x33:
			drawScreen51();
			break;
		case 0x34:
			drawScreen52();
			break;
		case 0x35:
			drawScreen53();
			break;
		case 0x36:
			drawScreen54();
			break;
		case 0x37:
			drawScreen55();
			break;
		case 0x38:
			drawScreen56();
			break;
		case 0x39:
			drawScreen57();
			break;
		case 0x3A:
			drawScreen58();
			break;
		case 0x3B:
			drawScreen59();
			break;
		}
		endFrame2();
		redrawAll = false;
		drawn = true;
	}

	public static final void commitCache() {
		cache.commit();
	}

	public static final void processTick() {
		if (currentTick >= cameraZ)
			processAction(57);
		// Table 0, field 0 per screen holds four ops. The low byte runs every tick, bits 8 to 15
		// on exit, bits 16 to 23 on entry, and the top byte once per visit.
		int state = readTable(0, bossState, 0);
		dispatchOp(state & 255);
		if (drawn) {
			// The top-byte op runs once, after the first draw. If that never happens, exitScreen
			// runs it on leaving.
			if (!gameOverFlag) {
				gameOverFlag = true;
				dispatchOp(state >>> 24);
			}
			if (!bossActive) {
				bossActive = true;
				// A sound byte of 255 means no sound.
				runSoundOp(readTable(0, bossState, 1) >> 8 & 255);
			}
		}
		if (activeActor != null) {
			activeActor.update();
			refreshSelection();
		}
	}

	private static void refreshSelection() {
		if (activeActor != null) {
			int item = activeActor.getAction();
			if (lastSelected != item) {
				// The actor's item occupies slot 0 or 5, so both are cleared before the new one is
				// added.
				removeSlotItem(boundsTable[0]);
				removeSlotItem(boundsTable[5]);
				if (item != -128) {
					lastSelected = item;
					addSlotItem(item);
				} else {
					lastSelected = -128;
					refreshScreen();
				}
				markDirty(true);
			}
		}
	}

	public static final void refreshScreen() {
		if (!finished) {
			if (!hasChangedItems())
				return;
			clearSlots();
			refreshItems();
			markDirty(true);
		}
	}

	private static final void enterScreen() {
		gameOverFlag = false;
		drawn = false;
		bossActive = false;
		dispatchOp(readTable(0, bossState, 0) >> 16 & 255);
		int f = readTable(0, bossState, 2) & 255;
		if (f == 1)
			drawEntry();
		else if (f == 2) {
			itemLimit = getValueForState();
			itemIndex2 = getScoreForState();
			// Keeps the stored index inside 0..itemLimit-1. If itemLimit is 0, this stores -1.
			if (itemIndex2 >= itemLimit) {
				itemIndex2 = itemLimit - 1;
				setScoreForState(itemIndex2);
			}
		}
		refreshItems();
		initTargeting();
	}

	private static final void exitScreen() {
		int depart = readTable(0, bossState, 0);
		if (!gameOverFlag) {
			dispatchOp(depart >>> 24);
			gameOverFlag = true;
		}
		dispatchOp(depart >> 8 & 255);
		if (activeActor != null)
			Effect.release();
		activeActor = null;
		itemLimit = 0;
		itemIndex2 = 0;
		clearSlots();
		clearScreenState();
	}

	/**
	 * The key is the screen in the low half and the slot id in the high half. Screen 5, slot 3
	 * gives 0x30005.
	 */
	private static final int findSlot(int slotId) {
		int key = bossState | slotId << 16;
		int count = tableSize(4);
		for (int i = 0; i < count; i++)
			if (readTable(4, i, 0) == key)
				return i;
		return -1;
	}

	private static final int getSlotAction(int slotId) {
		int idx = findSlot(slotId);
		if (idx == -1)
			return 0;
		return readTable(4, idx, 1);
	}

	public static void initTileData() {
		clearSlots();
		bitmapRows[1][6] = -128;
		bitmapRows[1][7] = 1;
		bitmapRows[2][1] = 6;
		bitmapRows[2][3] = 12;
		bitmapRows[2][4] = 3;
		bitmapRows[4][1] = 'D';
		bitmapRows[5][1] = 4;
		bitmapRows[6][1] = ' ';
		bitmapRows[7][1] = ' ';
		bitmapRows[8][1] = 2;
		bitmapRows[8][4] = -128;
		bitmapRows[8][5] = 2;
		bitmapRows[9][1] = 2;
		bitmapRows[9][5] = 3;
		bitmapRows[11][1] = 18;
		bitmapRows[11][2] = -112;
		bitmapRows[11][3] = -112;
		bitmapRows[11][4] = 68;
		bitmapRows[13][1] = 4;
		bitmapRows[15][1] = 4;
		bitmapRows[17][0] = -64;
		bitmapRows[20][0] = -64;
		bitmapRows[21][1] = 6;
		bitmapRows[21][3] = 55;
		bitmapRows[23][1] = 6;
		bitmapRows[23][5] = 12;
		bitmapRows[24][1] = 6;
		bitmapRows[25][2] = 2;
		bitmapRows[26][0] = -64;
		bitmapRows[27][0] = -64;
		bitmapRows[28][0] = 1;
		bitmapRows[29][0] = 1;
		bitmapRows[30][0] = 1;
		bitmapRows[31][0] = 1;
		bitmapRows[32][0] = 1;
		bitmapRows[33][1] = 6;
		bitmapRows[36][0] = -64;
		bitmapRows[37][1] = 6;
		bitmapRows[45][1] = 4;
		bitmapRows[46][1] = 6;
		bitmapRows[47][1] = 4;
		bitmapRows[48][0] = 1;
		bitmapRows[52][0] = 1;
		bitmapRows[52][1] = 96;
		bitmapRows[54][0] = 1;
		bitmapRows[54][1] = 96;
		bitmapRows[57][0] = 1;
		bitmapRows[57][1] = 96;
		bitmapRows[59][0] = 1;
		bitmapRows[59][1] = 96;
		// Enters screen 49 as a backward move, so it records the current screen as its back-link.
		changeScreen(49, false);
	}

	// Each screen's row holds a 64-bit mask of the slot items it may show.
	private static final void refreshItems() {
		int count = 0;
		byte[] row = bitmapRows[bossState];
		for (int r = 0; r < 8; r++) {
			int nibble = row[r];
			int idx = r << 3;
			for (int c = 0; c < 8; c++) {
				if ((nibble & 1 << c) != 0 && checkCondition(getSlotAction(idx) & 255))
					addSlotItem(idx);
				idx++;
			}
		}
		int sel = cacheA[bossState];
		// Pulls the selection back onto the last queued item when the queue shrank.
		if (sel > 0 && sel > cameraTargetX - 1)
			cacheA[bossState] = cameraTargetX - 1;
		// Resetting lastSelected forces refreshSelection to reinsert the actor's item.
		lastSelected = -128;
		refreshSelection();
	}

	public static final void addSlotItem(int i) {
		int type = readTable(1, i, 0);
		// Type 2 items are appended to the queue. Any other type takes slot boundsTable[type],
		// replacing what was there.
		if (type == 2) {
			blockedIds[cameraTargetX++] = i;
			return;
		}
		boundsTable[type] = i;
	}

	public static final void removeSlotItem(int i) {
		if (i == -128)
			return;
		int type = readTable(1, i, 0);
		if (type == 2) {
			for (int h = 0; h < cameraTargetX; h++)
				if (blockedIds[h] == i) {
					// Shifts the rest of the queue left by one. The last array cell keeps a copy,
					// but it lies beyond the count.
					System.arraycopy(blockedIds, h + 1, blockedIds, h, blockedIds.length - (h + 1));
					cameraTargetX--;
					return;
				}
			return;
		}
		boundsTable[type] = -128;
	}

	/**
	 * Returns true as soon as one enabled item's shown state disagrees with its condition. The
	 * screen is then rebuilt.
	 */
	private static final boolean hasChangedItems() {
		int count = 0;
		byte[] row = bitmapRows[bossState];
		for (int r = 0; r < 8; r++) {
			int nibble = row[r];
			int idx = r << 3;
			for (int c = 0; c < 8; c++) {
				if ((nibble & 1 << c) != 0) {
					if (checkCondition(getSlotAction(idx) & 255)) {
						if (!isItemShown(idx))
							return true;
					} else if (isItemShown(idx))
						return true;
				}
				idx++;
			}
		}
		return false;
	}

	// ---- Fields ----
	public static GameCanvas canvas;
	public static Display display;
	public static AppTHQDAHC midlet;
	public static final Object MIDLET_MUTEX = new Object();
	public static int keyState;
	private static int[] scratchTable = new int[72];
	private static final byte[] headerBuffer = new byte[10];
	private static boolean soundOn;
	public static int viewHeight;
	public static int viewIndex;
	private static boolean vibrateOn;
	private static boolean musicOn;
	private static boolean loaded;
	private static boolean initialized;
	private static byte[] saveData;
	private static boolean hasFocus;
	private static boolean shown;
	private static Font[] fonts;
	private static long startTime;
	private static int frameDelay;
	private static int frameStep;
	private static int loadStep;
	private static long paused2;
	public static int frameCount;
	public static volatile int state;
	private static boolean threadStale;
	private static byte[][] bitmapRows;
	private static int[] cacheA;
	private static final Cursor cache;
	private static int bossState;
	private static int pendingAction;
	private static int[] boundsTable;
	private static int[] blockedIds;
	private static int cameraTargetX;
	private static int cameraY;
	private static int cameraZ;
	private static int currentTick;
	private static boolean dirty;
	private static boolean fullRedraw;
	private static boolean redrawAll;
	private static Effect activeActor;
	private static int itemLimit;
	private static int itemIndex2;
	private static boolean gameOverFlag;
	private static boolean bossActive;
	private static boolean drawn;
	private static boolean finished;
	private static int lastSelected;
	private static int[] angleTable;
	public static int scoreValue;
	public static int levelValue;
	public static final int[] colorTable;
	public static int[] scores;
	public static int[] levelScores;
	public static int[] levelValues;
	public static int[] unlockTable;
	private static int[] tempTable;
	private static int[] sortTable;
	public static int[] offsets;
	public static byte[] settings;
	public static byte[] records;
	public static int[] eventTimes;
	public static int[] eventTypes;
	public static String[] texts;
	public static int textCount;
	public static int lineCount;
	public static int pageCount;
	public static int rows;
	public static int columns;
	public static final int BASE_OFFSET;
	public static int cursorX;
	public static int cursorY;
	public static int scrollX;
	public static int scrollY;
	public static int targetX;
	public static int targetY;
	public static int speed;
	public static int direction;
	public static int combo;
	public static int streak;
	public static int multiplier;
	private static byte[] soundData;
	private static byte[] musicData;
	public static int volume;
	public static boolean vibrationEnabled;
	private static boolean timeoutFlag;
	public static int bonusCount;
	public static int bonusTimer;
	public static boolean bonusActive;
	public static boolean gameLinkOn;
	public static int noteIndex;
	public static boolean noteActive;
	public static int noteTime;
	public static int noteLength;
	public static final int NOTE_SPAN;
	public static int sequenceIndex;
	public static int sequenceLength;
	public static int sequenceStart;
	public static int sequenceEnd;
	public static boolean autoPlay;
	public static int hitCount;
	public static int missCount;
	public static int perfectCount;
	public static int goodCount;
	public static int badCount;
	public static boolean musicRunning;
	public static int messageId;
	public static int messageTimer;
	public static boolean messagePending;
	private static byte[] messageData;
	public static boolean orientationChanged;
	public static boolean landscape;
}

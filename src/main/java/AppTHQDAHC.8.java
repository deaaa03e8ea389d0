import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQDAHC extends MIDlet implements PlayerListener, Runnable {
	public static Display display;
	public static int runState;
	private static boolean firstRun = true;
	public static final String[] labels = new String[239];
	public static final int[] config = new int[91];
	public static int frameCount;
	public static int tickCount;
	public static int elapsedTime;
	private static boolean paused;
	private static boolean interrupted;
	private static byte[][] resourceData;
	private static short[][] shortTables;
	public static int selection;
	private static int bufferSize;
	private static String pendingMessage;
	private static String lastMessage;
	private static final Effect[] spparticles;
	public static int stageIndex;
	public static int levelIndex;
	public static int menuIndex;
	private static boolean loaded;
	private static boolean started;
	private static Effect currentEffect;
	public static byte difficulty;
	public static int mapShiftX;
	public static int isoX;
	public static int isoY;
	public static int popupDx;
	public static int popupDy;
	public static int timeBonus;
	public static int healthBonus;
	public static byte[] entityType;
	public static int[] markerX;
	public static int[] markerY;
	public static int[] entityX;
	public static int[] entityY;
	public static int[] entityState;
	public static int[] entityTimer;
	public static int playerSlot;
	public static byte[] enemyIds;
	public static int[] entityVx;
	public static int[] entityVy;
	public static int[] entityFrame;
	public static int[] entityAnim;
	public static int[] entityDir;
	public static int[] entityFlags;
	public static int[] entityParam;
	public static int[] entityTargetX;
	public static int[] entityTargetY;
	public static int noticeEffect;
	public static String[] notices;
	public static int goalCount;
	public static int playerX;
	public static int playerY;
	public static int forcedTarget;
	public static int blockingEffect;
	public static int markerSlot;
	public static boolean mapDirty;
	public static final int NOTICE_POSITION;
	public static int halfTile;
	public static Image mapBuffer;
	public static Graphics mapGraphics;
	public static int cameraX;
	public static int cameraY;
	public static int mapTop;
	public static int mapLeft;
	public static boolean playerNearTop;
	public static int objectX;
	public static int objectY;
	public static int objectTileX;
	public static int objectTileY;
	public static int mapWidth;
	public static int mapHeight;
	private static byte[] tileMap;
	private static byte[] objectMap;
	public static int mapTick;
	public static boolean dialogDisabled;
	private static String popupMessage;
	private static boolean popupPending;
	private static boolean dialogPending;
	private static int[] dialogTexts;
	private static int[] dialogSpeakers;
	private static int dialogLine;
	private static int dialogLength;
	public static int dialogColor;
	public static int previousDialogColor;
	public static StringBuffer textBuffer;
	public static int previousScore;
	public static int score;
	public static int[] highScores;
	public static boolean newHighScore;
	public static int bonusTimer;
	public static int bonusType;
	public static int bonusTarget;
	public static int bonusProgress;
	public static int streak;
	public static boolean comboActive;
	public static boolean bonusActive;
	public static int lastKilled;
	public static int combo;
	public static int kills;
	public static int lastHitEntity;
	public static int lastHitEffect;
	public static int levelTimer;
	public static int levelTime;
	public static int pendingItem;
	public static int itemTimer;
	public static boolean itemActive;
	public static int lives;
	public static int bossState;
	public static final int BASE_VALUE;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	public static int hudHeight;
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int menuHeight;
	public static int menuScroll;
	public static boolean menuOpen;
	public static int wave;
	public static String noticeText;
	public static int loadStep;
	public static int loadTotal;
	public static int loadProgress;
	public static int loadTimer;
	public static GameData gameData;
	public static int resumeState;
	public static boolean resumePending;
	private static byte[] saveData;
	public static String infoText;
	public static boolean infoShown;
	private static Image logoImage;

	public static final int showNotice(int type) {
		// While a blocking effect exists, only type 0 can be shown; callers get -1 otherwise.
		if (blockingEffect != -1 && type != 0) {
			return -1;
		}
		// An existing notice effect is reused. Its timer is refreshed only when the same notice
		// type is already the one showing.
		if (noticeEffect == -1) {
			clearNotices();
			noticeEffect = spawnEffect(48, 1, NOTICE_POSITION, NOTICE_POSITION, -1, -1, -1, type, playerNearTop ? 0 : 1);
			if (noticeEffect != -1) {
				entityTimer[noticeEffect] = 2000;
			}
		} else if (getActiveNoticeIndex() == type) {
			entityTimer[noticeEffect] = 2000;
		}
		switch (type) {
			case 0:
				if (wave <= 1 && goalCount > getGoalThreshold()) {
					setText(getText(117));
					replaceToken(textBuffer, 0, String.valueOf(goalCount));
					notices[type] = textBuffer.toString();
				} else {
					notices[type] = noticeText;
				}
				// Type 0 stays up longer, overriding the 2000 set above.
				entityTimer[noticeEffect] = 3000;
				break;
			case 1:
				notices[type] = getObjectiveText();
				break;
			case 2:
				updateCountNotice();
				break;
			case 3:
				setText(getText(117));
				replaceToken(textBuffer, 0, String.valueOf(goalCount));
				notices[type] = textBuffer.toString();
				break;
			default:
				notices[type] = getText(116 + type);
				break;
		}
		return noticeEffect;
	}

	public static final void updateCountNotice() {
		setText(getText(116));
		// Shows the combo once it reaches 4, otherwise the kill count.
		replaceToken(textBuffer, 0, String.valueOf(combo >= 4 ? combo : kills));
		notices[2] = textBuffer.toString();
	}

	// Enemy slots start at entity index 60.
	public static final int findEnemySlot(int id) {
		// Returns -1 when no enemy has this id. Only the first match counts.
		int slot = -1;
		for (int index = 0; index < 30; index++) {
			if (enemyIds[index] == id) {
				slot = index + 60;
				break;
			}
		}
		return slot;
	}

	public static final void clearNotices() {
		for (int index = 0; index < 5; index++) {
			notices[index] = null;
		}
	}

	/**
	 * Lowest non-null notice wins; -1 when none is set.
	 */
	public static final int getActiveNoticeIndex() {
		for (int index = 0; index < 5; index++) {
			if (notices[index] != null) {
				return index;
			}
		}
		return -1;
	}

	public static final String getActiveNotice() {
		return notices[getActiveNoticeIndex()];
	}

	public static final int findTarget(int enemy) {
		int target = playerSlot;
		int slot = enemy + 60;
		// A forced target applies only to enemies whose id has bit 0 set.
		if (forcedTarget != -1 && (enemyIds[enemy] & 1) == 1) {
			target = forcedTarget;
		} else if (getLevelIndex() == 15 && entityType[slot] != 9) {
			// Pick whichever is nearest: the player or another entity of type 9.
			int dx;
			int dy;
			int best = ((dx = playerX - entityX[slot]) < 0 ? -dx : dx) + ((dy = playerY - entityY[slot]) < 0 ? -dy : dy);
			for (int index = 0; index < 30; index++) {
				int other = index + 60;
				if (entityType[other] != -1 && other != slot && entityType[other] == 9) {
					int ox;
					int oy;
					int distance = ((ox = entityX[other] - entityX[slot]) < 0 ? -ox : ox) + ((oy = entityY[other] - entityY[slot]) < 0 ? -oy : oy);
					if (best > distance) {
						best = distance;
						target = other;
					}
				}
			}
		}
		return target;
	}

	public static final void spawnMarkerEffect(int value) {
		int effect;
		if (markerSlot != -1 && (effect = spawnEffect(58, 1, entityX[markerSlot], entityY[markerSlot], -1, -1, -1, value, -1)) != -1) {
			entityTimer[effect] = 1600;
			removeEntity(markerSlot);
		}
	}

	public static final void updateCamera() {
		// Subtracting halfTile centres the view on the player's tile rather than its corner.
		int offset = halfTile;
		toIso(playerX - offset, playerY - offset);
		int playerIsoX = AppTHQDAHC.isoX;
		int playerIsoY = AppTHQDAHC.isoY;
		// Set from the player's position before isoY is overwritten by the target conversion
		// below.
		playerNearTop = AppTHQDAHC.isoY - mapTop <= 152;
		toIso(cameraTargetX, cameraTargetY);
		// Ease one sixteenth of the way towards the camera target.
		int x = playerIsoX - (playerIsoX - AppTHQDAHC.isoX) / 16;
		int y = playerIsoY - (playerIsoY - AppTHQDAHC.isoY) / 16;
		if (Popups.shaking) {
			x += -1 + random(3);
			y += -1 + random(3);
		}
		setCameraCenter(x, y);
	}

	/**
	 * Clamps the centre so the view stays inside the 322 px map buffer with a 12 px margin, then
	 * stores the top-left corner. With mapLeft 0, x stays within 132..190; with mapTop 0, y stays
	 * within 152..158.
	 */
	public static final void setCameraCenter(int x, int y) {
		if (x < mapLeft + 120 + 12) {
			x = mapLeft + 120 + 12;
		}
		if (x > mapLeft + 322 - 120 - 12) {
			x = mapLeft + 322 - 120 - 12;
		}
		if (y > mapTop + 322 - 152 - 12) {
			y = mapTop + 322 - 152 - 12;
		}
		if (y < mapTop + 152) {
			y = mapTop + 152;
		}
		cameraX = x - 120;
		cameraY = y - 152;
	}

	/**
	 * No bounds check; x and y must lie inside the map. Only getTile returns 0 outside it.
	 */
	public static final void setTile(int x, int y, byte value) {
		tileMap[y * mapWidth + x] = value;
	}

	public static final void setObject(int x, int y, byte value) {
		objectMap[y * mapWidth + x] = value;
	}

	public static final byte getObject(int x, int y) {
		return objectMap[y * mapWidth + x];
	}

	public static final byte getTile(int x, int y) {
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			return tileMap[y * mapWidth + x];
		}
		return 0;
	}

	/**
	 * Clears a fixed 361 cells, matching a 19 by 19 map.
	 */
	public static final void clearMap() {
		for (int index = 0; index < 361; index++) {
			tileMap[index] = 0;
			objectMap[index] = 0;
		}
	}

	/**
	 * The 322 by 322 buffer and its Graphics are created only once and reused.
	 */
	public static final void createMapBuffer() {
		if (mapBuffer == null) {
			mapBuffer = Image.createImage(322, 322);
			mapGraphics = mapBuffer.getGraphics();
		}
	}

	public static final void initMapView() {
		createMapBuffer();
		mapTick = 0;
		// The map's top-left screen corner is the iso position of world point (0, scaled
		// constant), plus one pixel.
		toIso(0, scale(getConstant(51842)));
		mapTop = isoY + 1;
		mapLeft = isoX + 1;
		halfTile = readData(9, 0, 0) >> 1;
	}

	/**
	 * Scans rows top to bottom and stops at the first match. When no match exists, objectX and
	 * objectY keep their old values.
	 */
	public static final void locateObject(int id) {
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				if (getObject(col, row) == id) {
					long position;
					// tileToWorld packs x in the high 32 bits and y in the low 32 bits.
					objectX = (int) ((position = tileToWorld(col, row)) >> 32);
					objectY = (int) position;
					return;
				}
			}
		}
	}

	public static final void locateObjectTile(int id) {
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				if (getObject(col, row) == id) {
					objectTileX = col;
					objectTileY = row;
					return;
				}
			}
		}
	}

	/**
	 * Isometric layout: each column moves a tile 17 px right and 17 px down, and each row moves it
	 * 17 px left and 17 px down. For example, row 1, column 0 lands at x = mapShiftX - mapLeft -
	 * 17, y = 17 - mapTop.
	 */
	public static final void drawMap(Graphics graphics, int offsetX, int offsetY) {
		int width = AppTHQDAHC.mapWidth;
		int height = AppTHQDAHC.mapHeight;
		for (int row = 0; row < height; row++) {
			// Screen positions are kept in tenths of a pixel.
			int screenY = -mapTop * 10 + row * 170;
			int screenX = mapShiftX * 10 - mapLeft * 10 - row * 170;
			for (int col = 0; col < width; col++) {
				int x = screenX / 10;
				int y = screenY / 10;
				int drawX = x + offsetX;
				int drawY = y + offsetY;
				drawTile(graphics, col, row, drawX, drawY);
				byte object;
				if ((object = getObject(col, row)) >= 80) {
					drawObjectSprite(graphics, object - 80, drawX, drawY + 12);
					// Every object from 80 up except 82 also registers a 24 by 24 hotspot, centred
					// on its tile in world space.
					if (object != 82) {
						addHotspot(70, scale(24), scale(24), (int) (tileToWorld(col, row) >> 32) + scale(12), (int) tileToWorld(col, row) + scale(12));
					}
				} else if (object == 76) {
					drawSprite(graphics, 42, drawX, drawY);
				} else if (object == 75) {
					drawSprite(graphics, 69, drawX, drawY);
				}
				screenX += 170;
				screenY += 170;
			}
		}
		// Second pass repaints every object 75 sprite over all tiles, so later tiles cannot cover
		// it. This pass ignores offsetX and offsetY.
		for (int row = 0; row < height; row++) {
			int screenY = -mapTop * 10 + row * 170;
			int screenX = mapShiftX * 10 - mapLeft * 10 - row * 170;
			for (int col = 0; col < width; col++) {
				int x = screenX / 10;
				int y = screenY / 10;
				if (getObject(col, row) == 75) {
					drawSprite(graphics, 69, x, y);
				}
				screenX += 170;
				screenY += 170;
			}
		}
		// Resets the clip to the full 322 by 322 buffer, because the tile and sprite drawing above
		// may narrow it.
		graphics.setClip(0, 0, 322, 322);
	}

	public static void renderMapBuffer() {
		initMapView();
		drawMap(mapGraphics, 0, 0);
	}

	public static final void drawOnMapBuffer(int frame, int x, int y, int flags) {
		if (mapGraphics != null) {
			drawFrame(mapGraphics, frame, x - mapLeft, y - mapTop, flags);
		}
	}

	// Bits: 1 up, 2 right, 4 down, 8 left.
	public static int getDirectionKeys(boolean repeat) {
		int keys = 0;
		if (isUpPressed(repeat)) {
			keys = 1;
		} else if (isDownPressed(repeat)) {
			keys = 4;
		}
		if (isLeftPressed(repeat)) {
			keys |= 8;
		} else if (isRightPressed(repeat)) {
			keys |= 2;
		}
		return keys;
	}

	public static boolean isDownPressed(boolean repeat) {
		// Key codes 50, 52, 54 and 56 are the keypad digits 2, 4, 6 and 8 in MIDP.
		if (!isActionDown(6) && !isKeyDown(56)) {
			return false;
		}
		return true;
	}

	public static boolean isUpPressed(boolean repeat) {
		if (!isActionDown(1) && !isKeyDown(50)) {
			return false;
		}
		return true;
	}

	public static boolean isLeftPressed(boolean repeat) {
		if (!isActionDown(2) && !isKeyDown(52)) {
			return false;
		}
		return true;
	}

	public static boolean isRightPressed(boolean repeat) {
		if (!isActionDown(5) && !isKeyDown(54)) {
			return false;
		}
		return true;
	}

	public static boolean isFirePressed() {
		// Fire also accepts keypad 5 and 7.
		if (!isActionDown(8) && !isKeyDown(53) && !isKeyDown(55)) {
			return false;
		}
		return true;
	}

	public static void startTitleSound() {
		startSound(0);
	}

	public static void startAltSound() {
		startSound(2);
	}

	public static void startLevelSound() {
		// Levels not listed below use sound 4.
		int sound = 4;
		switch (getLevelIndex()) {
			case 0:
			case 4:
			case 6:
			case 12:
				sound = 8;
				break;
			case 2:
			case 5:
			case 8:
			case 11:
			case 17:
				sound = 6;
				break;
			case 9:
			case 13:
			case 14:
				sound = 2;
				break;
			default:
				break;
		}
		startSound(sound);
	}

	public static void stopLevelSound() {
		stopSound();
	}

	public static int getOptionCount() {
		return 4;
	}

	public static String getStageNameAt(int index) {
		return getText(66 + index);
	}

	public static String getStageTitle() {
		return getText(56 + stageIndex);
	}

	public static final String getStageName() {
		return getText(66 + stageIndex);
	}

	public static String getStageHeading() {
		return getText(56 + stageIndex);
	}

	public static final int getLevelIndex() {
		return levelIndex;
	}

	public static void enableSound() {
		setSoundEnabled(true);
	}

	public static void disableSound() {
		setSoundEnabled(false);
	}

	public static void toggleSound() {
		setSoundEnabled(!isSoundEnabled());
		requestRedraw(true);
	}

	/**
	 * Volume takes one byte; loadVolume reads the same byte back.
	 */
	public static final int saveVolume(byte[] data, int offset) {
		data[offset++] = (byte) getVolume();
		return offset;
	}

	public static final int loadVolume(byte[] data, int offset) {
		setVolume(data[offset++]);
		return offset;
	}

	public static final int readInt(byte[] data, int offset) {
		return readIntAt(data, offset);
	}

	public static final int writeInt(byte[] data, int offset, int value) {
		return writeIntAt(data, offset, value);
	}

	public static int getLanguageCount() {
		return languageCount();
	}

	public static String getLanguageName(int index) {
		return languageNames()[index];
	}

	public static void reloadTexts() {
		reloadLanguage();
	}

	public static void applyLanguage() {
		setLanguage(currentLanguage());
	}

	public static boolean hasLanguageChoice() {
		if (languageCount() > 1) {
			return true;
		}
		return false;
	}

	public static void enterStateIfIdle() {
		if (!Effect.isPlaying()) {
			setState(59);
		}
	}

	public static boolean hasExtraContent() {
		return false;
	}

	public static int drawString(Graphics graphics, Object text, int start, int length, int x, int y, int anchor) {
		return drawStringEx(graphics, text, start, length, x, y, anchor, false, 3);
	}

	public static int drawStringGlowing(Graphics graphics, Object text, int start, int length, int x, int y, int anchor) {
		return drawStringEx(graphics, text, start, length, x, y, anchor, true, 3);
	}

	/**
	 * Anchor bits follow Graphics: 1 centres and 8 right-aligns the whole line. Each character is
	 * drawn left-anchored and keeps only its vertical bits. Returns the full line width measured
	 * before drawing.
	 */
	public static final int drawStringEx(Graphics graphics, Object text, int start, int length, int x, int y, int anchor, boolean glow, int font) {
		int phase = getTime() / 3;
		int height = getFontHeight(font);
		int width = getTextWidth(font, text, start, length);
		if ((anchor & 1) != 0) {
			x -= width / 2;
		}
		if ((anchor & 8) != 0) {
			x -= width + 2;
		}
		int charAnchor;
		// Top-anchored text is pushed down a quarter of the font height.
		if (((charAnchor = 4 | anchor & 0x32) & 0x10) != 0) {
			y += height >> 2;
		}
		int glowSize = height;
		for (int index = 0; index < length; index++) {
			// Each character bobs on a wave that moves along the line.
			int offsetY = waveOffset(phase + x * 600 / 240, height / 6);
			if (glow) {
				saveClip(graphics);
				// From the second character on, the glow is clipped to start just left of it, so
				// it cannot spill over earlier characters.
				if (index > 0) {
					setClipRect(graphics, x - 1, 0, width, 304);
				}
				// Indexes entityParam at noticeEffect - 90, so it needs a live notice effect at
				// slot 90 or above.
				drawGlow(Resources.frames[entityParam[noticeEffect - 90]], x - (glowSize >> 3) - 1, y + (glowSize >> 3) + offsetY - (glowSize >> 1), glowSize + 0);
				restoreClip(graphics);
			}
			x += drawChars(font, graphics, text, start + index, 1, x, y + offsetY, charAnchor) + 1;
		}
		return width;
	}

	/**
	 * Replaces a buffer that grew beyond 100 chars so it does not stay large. Null leaves the
	 * buffer empty.
	 */
	public static final void setText(String text) {
		if (textBuffer.capacity() > 100) {
			textBuffer = new StringBuffer(100);
		}
		textBuffer.setLength(0);
		if (text != null) {
			textBuffer.append(text);
		}
	}

	public static final void showPopup(String message) {
		AppTHQDAHC.popupMessage = message;
		popupPending = true;
	}

	// Fades the dialog colour towards the current speaker's colour over 500 time units.
	public static final void updateDialogColor() {
		int target = Resources.speakerColors[dialogSpeakers[dialogLine]];
		if (dialogColor != target) {
			int progress;
			// Progress is a percentage of 500 time units: at state time 250, both colours are
			// blended at 50.
			if ((progress = min(100, getStateTime() * 100 / 500)) < 100) {
				dialogColor = blendColor(previousDialogColor, 100 - progress, target, progress);
				return;
			}
			dialogColor = target;
		}
	}

	/**
	 * The text and speaker arrays are allocated once and hold at most ten lines.
	 */
	public static final void beginDialog() {
		if (!dialogDisabled) {
			dialogPending = true;
			dialogLine = 0;
			dialogLength = 0;
			previousDialogColor = -1;
			if (dialogTexts == null) {
				dialogTexts = new int[10];
				dialogSpeakers = new int[10];
			}
		}
	}

	public static final void addDialogLine(int text, int speaker) {
		if (!dialogDisabled) {
			// The first line takes its speaker colour at once, so the dialog does not fade in from
			// -1.
			if (dialogLength == 0) {
				dialogColor = Resources.speakerColors[speaker];
			}
			dialogTexts[dialogLength] = text;
			dialogSpeakers[dialogLength] = speaker;
			dialogLength++;
		}
	}

	/**
	 * A pending dialog is handled before a popup, and only one screen starts per call.
	 */
	public static final boolean checkPendingScreens() {
		if (dialogPending) {
			setState(68);
			dialogPending = false;
			return true;
		}
		if (popupPending) {
			setState(65);
			popupPending = false;
			return true;
		}
		return false;
	}

	public static String getPopupMessage() {
		return popupMessage;
	}

	public static String getNarration() {
		return getCurrentDialogText();
	}

	public static String getSpeech() {
		return getCurrentDialogText();
	}

	public static final int getCurrentSpeaker() {
		return dialogSpeakers[dialogLine];
	}

	public static boolean isNarratorLine() {
		if (dialogLine < dialogLength && dialogSpeakers[dialogLine] == 0) {
			return true;
		}
		return false;
	}

	public static boolean isSpeakerLine() {
		if (dialogLine < dialogLength && dialogSpeakers[dialogLine] != 0) {
			return true;
		}
		return false;
	}

	public static boolean isSpeakerContinued() {
		if (isSpeakerLine() && dialogLine > 0 && dialogSpeakers[dialogLine - 1] == dialogSpeakers[dialogLine]) {
			return true;
		}
		return false;
	}

	public static boolean isNarratorContinued() {
		if (isNarratorLine() && dialogLine > 0 && dialogSpeakers[dialogLine - 1] == dialogSpeakers[dialogLine]) {
			return true;
		}
		return false;
	}

	public static void nextDialogLine() {
		dialogLine++;
		// Pending is cleared once the last line is reached.
		if (dialogLine == dialogLength - 1) {
			dialogPending = false;
		}
		requestRedraw(true);
	}

	public static final String getCurrentDialogText() {
		setText(getText(dialogTexts[dialogLine]));
		return textBuffer.toString();
	}

	public static boolean hasMoreDialog() {
		if (dialogLine < dialogLength - 1) {
			return true;
		}
		return false;
	}

	public static void endDialog() {
		dialogPending = false;
		dialogLine = 1;
		dialogLength = 0;
	}

	public static void beginIntroDialog() {
		beginDialog();
		for (int index = 0; index < 4; index++) {
			// The intro uses texts 201 to 204, with speakers read from data table 12.
			addDialogLine(201 + index, readData(12, index, 0));
		}
	}

	public static String getHint() {
		return getCurrentDialogText();
	}

	public static String getBriefing() {
		return getCurrentDialogText();
	}

	public static boolean isPopupPending() {
		return popupPending;
	}

	public static void clearPopup() {
		popupPending = false;
	}

	public static final void resetScore() {
		previousScore = 0;
		score = 0;
	}

	public static boolean isNewHighScore() {
		return newHighScore;
	}

	public static String getScoreText() {
		setText(getText(213));
		replaceToken(textBuffer, 0, String.valueOf(score));
		return textBuffer.toString();
	}

	/**
	 * Scores are stored interleaved per level, the first difficulty then the second, 8 bytes per
	 * level and 144 bytes in all, while in memory the second difficulty sits 18 entries later;
	 * loadHighScores must read in the same order.
	 */
	public static final int saveHighScores(byte[] data, int offset) {
		for (int level = 0; level < 18; level++) {
			offset = writeInt(data, writeInt(data, offset, highScores[level]), highScores[level + 18]);
		}
		return offset;
	}

	public static final int loadHighScores(byte[] data, int offset) {
		for (int level = 0; level < 18; level++) {
			highScores[level] = readInt(data, offset);
			offset += 4;
			highScores[level + 18] = readInt(data, offset);
			offset += 4;
		}
		return offset;
	}

	// One high score per level for each of the two difficulties.
	public static final void clearHighScores() {
		if (highScores == null) {
			highScores = new int[36];
		}
		for (int level = 0; level < 18; level++) {
			highScores[level] = 0;
			highScores[level + 18] = 0;
		}
	}

	public static final int getHighScore(int level) {
		return highScores[level + difficulty * 18];
	}

	public static final void awardMarkerScore(int points, int marker) {
		awardScore(points, markerX[marker], markerY[marker]);
	}

	public static final void awardScore(int points, int x, int y) {
		toIso(x, y);
		markPosition(isoX, 0);
		int effect;
		if ((effect = spawnEffect(52, 1, x, y, popupDx, popupDy, -1, points, -1)) != -1) {
			entityTimer[effect] = 1500;
		}
		// Popup coordinates are fixed point with 12 fraction bits, raised 48 scaled units above
		// the point.
		Popups.addScore(isoX << 12, isoY - scaleVertical(48) << 12, points);
		score += points;
	}

	/**
	 * Level 9 scores only the boss result. Levels 8 and 13 score rescues instead of kills, and
	 * every non-boss level adds time and health bonuses.
	 */
	public static final void finishLevel() {
		previousScore = score;
		int level;
		if ((level = getLevelIndex()) != 9) {
			if (level != 8 && level != 13) {
				score += getKillScore();
			} else {
				score += getRescueScore();
			}
			score += getTimeBonus();
			score += getHealthBonus();
		} else {
			score += getBossScore();
		}
		// The total is clamped at zero. Only a strictly higher score replaces the record for this
		// level and difficulty.
		score = max(score, 0);
		newHighScore = false;
		int slot = getLevelIndex() + difficulty * 18;
		if (highScores[slot] < score) {
			highScores[slot] = score;
			newHighScore = true;
		}
	}

	public static final void resetLevelStats() {
		bonusTarget = -1;
		bonusProgress = 0;
		bonusTimer = 0;
		bonusType = -1;
		bonusActive = false;
		lastKilled = -1;
		comboActive = false;
		streak = 0;
		combo = 0;
		kills = 0;
		lastHitEntity = -1;
		lastHitEffect = -1;
		pendingItem = -1;
		itemTimer = 0;
		itemActive = false;
		// Lives come from entry 10 of data table 9, cut to a byte.
		lives = (byte) readData(9, 10, 1);
	}
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQDAHC extends MIDlet implements PlayerListener, Runnable {
    public static boolean cheatsEnabled;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static final String[] strings = new String[239];
    public static int gameMode;
    public static int menuIndex;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static byte[] saveData;
    private static int loadStep;
    private static byte[][] resourceBlocks;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileCount;
    public static int currentStage;
    private static int stageCount;
    public static int animFrame;
    private static int scrollStartX;
    private static int scrollStartY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollSpeed;
    private static int scrollTime;
    private static int scrollDuration;
    private static boolean scrolling;
    private static int scrollDelay;
    public static int screenX;
    public static int screenY;
    public static int mapOffsetX;
    public static final int tileHeight;
    private static int menuScroll;
    private static int menuSelection;
    public static byte[] objectTypes;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectTimers;
    public static byte[] objectHealth;
    public static int targetIndex;
    public static byte[] unitLevels;
    public static byte[] unitGroups;
    public static byte[] unitStatus;
    public static byte[] buildingFlag;
    public static int[] unitFlashUntil;
    public static int[] unitStatusTime;
    public static int[] unitCounts;
    public static byte[] groupStates;
    public static int[] markerValues;
    public static int[] markerFlags;
    public static int[] markerTargets;
    public static int[] markerStartTimes;
    public static int pausedTime;
    public static int messageMarker;
    public static int damageLevel;
    public static int highlightedUnit;
    public static int baseIndex;
    public static boolean shieldVisible;
    public static boolean alternatePanel;
    public static int cursorCol;
    public static int cursorRow;
    private static int lastKey;
    private static int keyRepeat;
    public static int menuCount;
    public static int targetMode;
    public static int iconCount;
    public static boolean gameWon;
    public static int bannerStartTime;
    public static int tilesetIndex;
    public static int rankStars;
    public static int buildState;
    private static final int frameDelay;
    public static byte teamFrame;
    public static final int maxUnits;
    public static int soundVolume;
    public static int targetX;
    public static int targetY;
    public static int activeUnits2;
    public static Cursor activeCursor;
    public static Cursor screenCursor;
    public static int frameTick;
    public static boolean[] flags;
    public static boolean[] blockedCells;
    public static boolean finished2;
    public static int aliveTicks;
    private static byte[] noiseFrames;
    private static int noiseSeed;
    public static String statusText;
    private static int statusTimer;
    public static boolean redrawPending;

    /**
     * Reads 73 bytes: 18 groups of four interleaved flags, then one final flag. Any byte other
     * than 1 reads as false. Returns the position just past the last byte read.
     */
    public static final int readFlags(byte[] data, int pos) {
        for (int i = 0; i < 18; i++) {
            flags[i] = data[pos++] == 1;
            flags[i + 18] = data[pos++] == 1;
            blockedCells[i] = data[pos++] == 1;
            blockedCells[i + 18] = data[pos++] == 1;
        }
        finished2 = data[pos++] == 1;
        return pos;
    }

    public static void resumeGame() {
        resumeLayers();
        resumeAudio();
    }

    /**
     * Audio is paused before keys are cleared so no stale presses remain when play resumes.
     */
    public static void pauseGame() {
        pauseAudio();
        clearPressedKeys();
        clearHeldKeys();
    }

    // Debug cheat codes, only active when cheats are enabled
    public static void handleCommand(int command) {
        // Every command is ignored unless cheats are enabled.
        if (cheatsEnabled) {
            int mode = getMode();
            switch (command) {
                // Codes 4369, 21381 and 25463 act only in mode 25.
                case 4369:
                    if (mode == 25) {
                        showGameOver();
                        return;
                    }
                    break;
                case 13680:
                    for (int i = 0; i < 16; i++) {
                        flags[i] = true;
                        blockedCells[i] = true;
                    }
                    // Index 16 is forced back to false after the loop, and 17 is left untouched.
                    blockedCells[16] = false;
                    return;
                case 13696:
                    for (int i = 0; i < 18; i++) {
                        flags[i] = true;
                    }
                    return;
                case 13697:
                    enableAll();
                    for (int i = 0; i < 18; i++) {
                        flags[i + 18] = true;
                    }
                    return;
                case 21381:
                    if (mode == 25) {
                        ScriptPlayer.halted = true;
                        activeUnits2 = 0;
                        blockedCells[currentStage] = true;
                        return;
                    }
                    break;
                case 21573:
                    enableAll();
                    return;
                case 22680:
                    // baseIndex -1 means no base; otherwise it carries the 60 unit offset.
                    if (baseIndex != -1) {
                        buildState = 1;
                        buildingFlag[baseIndex - 60] = (byte) buildState;
                    }
                    break;
                case 25463:
                    if (mode == 25) {
                        setMessage(getString(65));
                        return;
                    }
                    break;
                case 26214:
                    gameWon = true;
                    return;
                default:
                    break;
            }
        }
    }

    public static final int getPosB() {
        return activeCursor.position;
    }

    public static final int getScreen() {
        return screenCursor.position;
    }

    public static void leaveLevel() {
        unloadLevel();
    }

    /**
     * aliveTicks records how far the level lifecycle has got (1 to 4). Each enter step first
     * brings up any missing earlier stage, so calling enterStage3 from 0 runs restart, load, then
     * its own work.
     */
    public static final void enterStage1() {
        restartLevel();
        aliveTicks = 1;
    }

    public static void enterStage2() {
        if (aliveTicks < 1) {
            enterStage1();
        }
        loadLevel();
        aliveTicks = 2;
    }

    public static void enterStage3() {
        if (aliveTicks < 2) {
            enterStage2();
        }
        clearPressedKeys();
        clearHeldKeys();
        stopLayers();
        aliveTicks = 3;
        updateCamera();
    }

    public static void suspendStage() {
        suspendLayers();
    }

    public static void enterStage4() {
        startStage4();
        aliveTicks = 4;
    }

    public static final void exitStage3() {
        clearLayers();
        aliveTicks = 2;
    }

    /**
     * Stage 3 teardown must run before the level is unloaded. This also covers stage 4, which has
     * no separate exit, and always leaves the level at stage 1.
     */
    public static void unloadLevel() {
        if (aliveTicks >= 3) {
            exitStage3();
        }
        unloadLevel2();
        aliveTicks = 1;
    }

    public static final void initNoiseFrames() {
        // The buffer is kept across calls and refilled each time.
        if (noiseFrames == null) {
            noiseFrames = new byte[16];
        }
        randomizeNoiseFrames();
    }

    public static final void randomizeNoiseFrames() {
        for (int i = 0; i < 16; i++) {
            noiseFrames[i] = (byte) randomInt(5);
        }
    }

    public static final void drawTargetMarker() {
        if (targetIndex != -1) {
            // With no target mode, a plain 12 px cross is drawn instead of the reticle.
            if (targetMode == -1) {
                graphics.setColor(6684774);
                drawLine(graphics, targetX - 6, targetY, targetX + 6, targetY);
                drawLine(graphics, targetX, targetY - 6, targetX, targetY + 6);
                return;
            }
            drawReticle(targetX, targetY, false, true);
        }
    }

    // Four arc segments around the point, with an optional pulsing radius
    private static final void drawReticle(int x, int y, boolean pulse, boolean wobble) {
        y -= 12;
        int size = 16;
        int phase = getPosB() / 6;
        int grow = 0;
        if (pulse) {
            size = 25;
            phase = 0;
            int wave;
            // Growth is an absolute value, so the radius only ever grows from size/2.
            grow = (wave = sine(0, 6)) < 0 ? -wave : wave;
        }
        if (wobble) {
            int wave;
            // Wobble replaces any pulse growth. Its amplitude is 4 + (18 - 16) = 6 for size 16,
            // and 6 + (28 - 25) = 9 for size 25.
            grow = (wave = sine(phase, (size >> 2) + (size * 115 / 100 - size))) < 0 ? -wave : wave;
        }
        int radius = (size >> 1) + grow;
        Graphics graphics;
        (graphics = AppTHQDAHC.graphics).setColor(16777215);
        // Four 60-degree arcs start 90 degrees apart, leaving 30-degree gaps centred on 0, 90, 180
        // and 270.
        drawThickArc(x, y, radius, 15);
        drawThickArc(x, y, radius, 105);
        drawThickArc(x, y, radius, 195);
        drawThickArc(x, y, radius, 285);
        fillRect(graphics, x - 1, y - 1, 2, 2);
    }

    public static final void drawThickArc(int x, int y, int radius, int startAngle) {
        // The second and third arcs are widened by one pixel each side, horizontally and then
        // vertically, to thicken the stroke.
        graphics.drawArc(x - radius, y - radius, 2 * radius, 2 * radius, startAngle, 60);
        graphics.drawArc(x - radius - 1, y - radius, 2 * radius + 2, 2 * radius, startAngle, 60);
        graphics.drawArc(x - radius, y - radius - 1, 2 * radius, 2 * radius + 2, startAngle, 60);
    }

    public static final void drawIconRow() {
        applyClipRect(!alternatePanel ? 6474010376405131L : 6474547247317131L);
        int now;
        if ((now = getPosB()) > bannerStartTime + 1500) {
            int count;
            // Shift binds looser than minus, so the row is centred in 194 px. For example 3 icons
            // give (194 - 84) >> 1 = 55.
            int x = 194 - ((count = AppTHQDAHC.iconCount) * 28 + 0) >> 1;
            for (int index = 0; index < count; index++) {
                // The last icon blinks for a while before disappearing
                if (index + 1 != count || now < bannerStartTime + 3250 || (frameTick & 1) == 0 && now < bannerStartTime + 4250) {
                    paintSprite(graphics, 12, x, screenHeight / 2);
                }
                x += 28;
            }
        }
        resetClip();
    }

    public static final void drawMessageScreen() {
        if (messageMarker != -1) {
            applyClipRect(markerFlags[messageMarker - 90] == 1 ? 6474010376405131L : 6474547247317131L);
            drawTextBox(graphics, 0, 0, screenWidth, screenHeight, getMessageText(), 2, 2, 3);
            resetClip();
        }
    }

    public static final void drawCursorTiles() {
        loadTileset(tilesetIndex);
        int col = AppTHQDAHC.cursorCol;
        int row = AppTHQDAHC.cursorRow;
        int index = 0;
        // Cells may change only in the last 50 ms of every 500 ms window. In that window each cell
        // has a 30% chance per frame.
        int reshuffle = getPosB() % 500 > 450 ? 1 : 0;
        // The 4x4 grid around the cursor gives indices 0 to 15, matching the 16 noise frames
        // allocated by initNoiseFrames, which must run first.
        for (int tileRow = row - 1; tileRow <= row + 2; tileRow++) {
            for (int tileCol = col - 1; tileCol <= col + 2; tileCol++) {
                toScreen(columnToX(tileCol), rowToY(tileRow));
                if (reshuffle != 0 && randomInt(100) < 30) {
                    noiseFrames[index] = (byte) randomInt(5);
                }
                paintSpriteAt(graphics, 75, screenX, screenY, noiseFrames[index]);
                index++;
            }
        }
    }

    public static final void fillRoundedSquare(int color, int x, int y, int size) {
        // Overlapping rectangles cut stepped corners. For size 16 the corner step is 2: a 12x12
        // core, a 16x4 band and a 4x16 band. Below size 8 the step is 0 and every rectangle fills
        // the whole square.
        int corner = size / 8;
        int width = size;
        int height = size - 0;
        graphics.setColor(color);
        fillRect(graphics, x + corner, y + corner, width - 2 * corner, height - 2 * corner);
        fillRect(graphics, x, y + 3 * corner, width, height - 6 * corner);
        fillRect(graphics, x + 3 * corner, y, width - 6 * corner, height);
        // From size 17 up, two more rectangles fill in the corner steps.
        if (size >= 17) {
            fillRect(graphics, x + 1, y + 2 * corner, width - 2, height - 4 * corner);
            fillRect(graphics, x + 2 * corner, y + 1, width - 4 * corner, height - 2);
        }
    }

    public static final void drawTileDecoration(Graphics graphics, int col, int row, int x, int y) {
        byte tile;
        switch (tile = getTileValue(col, row)) {
            case 18:
                paintSpriteAt(graphics, 13, x, y, tile - 1);
                paintSpriteAt(graphics, 13, x, y + 1, tile - 1);
                return;
            // Tiles 18 and 19 are drawn twice, one pixel apart, to double their thickness. Tile 20
            // is shifted up-left and then drawn again at its own spot.
            case 19:
                paintSpriteAt(graphics, 13, x - 2, y, tile - 1);
                paintSpriteAt(graphics, 13, x - 1, y, tile - 1);
                return;
            case 20:
                paintSpriteAt(graphics, 13, x - 1, y - 1, tile - 1);
                break;
            default:
                break;
        }
        paintSpriteAt(graphics, 13, x, y, tile - 1);
    }

    public static final void drawObject(int index, int type, int worldX, int worldY, int frame) {
        if (type > 67) {
            return;
        }
        int clock = getPosB();
        int gameTime = getScreen();
        Graphics graphics = AppTHQDAHC.graphics;
        toScreen(worldX, worldY);
        int x = AppTHQDAHC.screenX;
        int y = AppTHQDAHC.screenY;
        int offsetX = 0;
        int offsetY = 0;
        int extraFrame = 0;
        switch (type) {
            case 0:
                // The shield flag is cleared once the unit's flash time has passed.
                if (unitFlashUntil[index - 60] < gameTime) {
                    shieldVisible = false;
                }
                if (highlightedUnit != -1) {
                    type = 1;
                    paintSpriteAt(graphics, 65, x - 3, y - 48, 0);
                    break;
                }
                if (getTotalUnits() >= 15) {
                    paintSpriteAt(graphics, 65, x - 3, y - 37, 0);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                break;
            case 7:
                {
                    int unit = index - 60;
                    // In stage 4 buildings skip effects and blinking and draw a still frame.
                    if (aliveTicks != 4) {
                        if (buildingFlag[unit] == 2) {
                            if (frameTick % 12 == 0) {
                                // Effect positions are shifted left 12 bits into fixed point. Both
                                // sit 12 px either side and 36 px above the base.
                                Effects.emitDrift(x + 12 << 12, y - 24 - 12 << 12, 2000, 1024, 9);
                                Effects.emitDrift(x - 12 << 12, y - 24 - 12 << 12, 2000, 1024, 9);
                            }
                        } else if (buildingFlag[unit] == 1 && frameTick % 12 == 0) {
                            Effects.emitBurst(x + 12 << 12, y - 24 - 12 << 12, 2000, 9);
                            Effects.emitBurst(x - 12 << 12, y - 24 - 12 << 12, 2000, 9);
                        }
                        // While the flash lasts the building is hidden on alternate pairs of
                        // frames.
                        if (aliveTicks != 4 && unitFlashUntil[unit] >= gameTime && (frameTick >> 1 & 1) != 1) {
                            return;
                        }
                        byte status = unitStatus[unit];
                        paintSpriteAt(graphics, 51, x, y, status != 9 && status != 12 ? (animFrame >> 1) % 3 : 0);
                        // The status 9 badge stays solid until 10500 ms after its start time, then
                        // blinks.
                        if (status >= 4 && status != 12 && (status != 9 || gameTime + 1500 < unitStatusTime[unit] + 12000 || (clock >> 2 & 1) == 1)) {
                            y -= 78;
                            paintSpriteAt(graphics, 53, x, y, status == 11 ? 0 : status - 4);
                            return;
                        }
                        return;
                    }
                    paintSpriteAt(graphics, 51, x, y, 0);
                    return;
                }
            case 11:
                paintSpriteAt(graphics, 73, x + 2, y, 0);
                return;
            case 12:
                paintSpriteAt(graphics, 73, x - 4, y - 1, 1);
                return;
            case 13:
                paintSpriteAt(graphics, 76, x, y, (frameTick + index >> 1) % 4);
                return;
            case 14:
                {
                    y -= 6;
                    paintSprite(graphics, 58, x + 1, y + 5 + 1);
                    // A timer of 10000 gives a lift of 500*304/500 = 304 px. At or below 1500 the
                    // sprite is drawn only while bit 1 of the timer is set.
                    int lift = maxInt(0, objectTimers[index] - 9500) * 304 / 500;
                    if (objectTimers[index] < 9500) {
                        lift = 0;
                    }
                    if (objectTimers[index] <= 1500 && (objectTimers[index] >> 1 & 1) != 1) {
                        return;
                    }
                    paintSpriteAt(graphics, 54, x, y - lift, teamFrame - 2);
                    return;
                }
            case 16:
                if (objectHealth[index] > 0) {
                    y += 12;
                    int bob = sine(clock >> 2, 3);
                    paintSpriteAt(graphics, 67, x, y - 6, (frameTick >> 4 & 1) == 1 ? 0 : 1);
                    int hover = sine((clock >> 2) + 90, 4);
                    int bubbleY = y - (24 + hover);
                    graphics.setColor(7864302);
                    drawRect(graphics, x - 12, bubbleY - 12 + 1, 24, 24);
                    graphics.setColor(4504575);
                    drawRect(graphics, x - 13, bubbleY - 13 + 1, 26, 26);
                    bubbleY += 15;
                    paintSpriteAt(graphics, 66, x, bubbleY - 5 - hover + bob, (frameTick >> 2 & 1) == 1 ? 0 : 1);
                    if (frameTick % 140 == 1) {
                        Effects.emitSplash(x, bubbleY - 5);
                    }
                    switch (damageLevel) {
                        case 1:
                        case 2:
                            if (frameTick % 12 == 0) {
                                // The last argument shrinks as damage rises: 21 at level 1 and 18
                                // at level 2.
                                Effects.emitBurst(x << 12, bubbleY - 5 << 12, 2000, 6 + (6 - damageLevel) * 3);
                            }
                            break;
                        case 3:
                        case 4:
                            if (frameTick % 12 == 0) {
                                // Gives 9 at level 3 and 6 at level 4.
                                Effects.emitDrift(x << 12, bubbleY - 5 << 12, 2000, 1024, (6 - damageLevel) * 3);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // A destroyed object of this type switches off all effects.
                Effects.disabled = true;
                paintSpriteAt(graphics, 66, x, y, 2);
                return;
            case 17:
                paintSpriteAt(graphics, 71, x, y, objectHealth[index] > 0 ? 0 : 2);
                return;
            case 18:
                paintSpriteAt(graphics, 71, x, y + 3, objectHealth[index] > 0 ? 3 : 5);
                return;
            case 19:
                paintSpriteAt(graphics, 71, x, y, objectHealth[index] > 0 ? 1 : 2);
                return;
            case 20:
                paintSpriteAt(graphics, 71, x, y, objectHealth[index] > 0 ? 4 : 5);
                return;
            case 21:
                paintSpriteAt(graphics, 70, x, y, objectHealth[index] > 0 ? 0 : 1);
                return;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                paintSpriteAt(graphics, 14 + type - 22, x, y, objectHealth[index] > 0 ? 0 : 1);
                return;
            case 31:
                paintSpriteAt(graphics, 22, x, y, objectHealth[index] > 0 ? 0 : 1);
                return;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                paintSpriteAt(graphics, 23 + type - 32, x, y, objectHealth[index] > 0 ? 0 : 1);
                return;
            case 40:
            case 42:
            case 43:
            case 44:
                if (objectHealth[index] == 0) {
                    // Ruined types 40, 42 and 44 use sprite 36, and 43 uses 37. Intact ones use
                    // 31, 33, 34 and 35.
                    paintSprite(graphics, 36 + (type - 40) % 2, x, y);
                    return;
                }
                paintSprite(graphics, 31 + (type - 40), x, y);
                return;
            case 41:
                if (objectHealth[index] == 0) {
                    paintSprite(graphics, 37, x, y);
                    return;
                }
                paintSprite(graphics, 32, x, y);
                for (int star = 0; star < rankStars; star++) {
                    // Stars step 6 px right and up each, alternating between two heights.
                    paintSpriteAt(graphics, 53, x - 10 + (star + 2) * 6, y - ((star & 1) == 0 ? 47 : 23) - (star + 1) * 6, 2);
                }
                return;
            case 45:
                paintSprite(graphics, 68, x, y);
                return;
            case 46:
                paintSprite(graphics, 72, x, y);
                return;
            case 47:
                {
                    // Marker objects start at index 90 and map into the marker arrays the same
                    // way.
                    int marker = index - 90;
                    // Values 0, 7, 9 and 10 show no marker sprite.
                    if (markerValues[marker] != 0 && markerValues[marker] != 9 && markerValues[marker] != 10 && markerValues[marker] != 7) {
                        paintSpriteAt(graphics, 64, x, y, 0);
                    }
                    return;
                }
            case 48:
                return;
            case 49:
                {
                    drawString(4, String.valueOf(markerValues[index - 90]), x, y - 12, 3);
                    return;
                }
            case 50:
                {
                    paintSprite(graphics, 58, x + 1, y);
                    int lift = maxInt(0, objectTimers[index] - 500) * 304 / 500;
                    // Below 500, or at Integer.MAX_VALUE, the lift becomes a small 0-7 px bounce.
                    if (objectTimers[index] < 500 || objectTimers[index] == Integer.MAX_VALUE) {
                        lift = (frameTick >> 1) % 8;
                    }
                    paintSpriteAt(graphics, 65, x, y - lift, lift <= 1 ? 1 : 0);
                    return;
                }
            case 51:
                {
                    int start = markerStartTimes[index - 90];
                    int elapsed = clock - start;
                    int strength = markerValues[index - 90];
                    // The pulse lasts 1000 ms per point of strength, with a radius of 8 px per
                    // point.
                    if (elapsed < 1000 * strength) {
                        ScriptPlayer.drawPulse(x, y, strength * 8, clock - start, 1000 * strength, start);
                        return;
                    }
                    return;
                }
            case 52:
                {
                    drawString(4, String.valueOf(markerValues[index - 90]), x, y, 3);
                    return;
                }
            case 54:
            case 57:
                drawProgress(x, y, objectTimers[index], false);
                return;
            case 55:
            case 56:
            case 58:
                drawProgress(x, y, objectTimers[index], true);
                return;
            case 60:
                {
                    int target;
                    // markerTargets holds a unit number without the 60 offset, or -1 for none; 60
                    // is added back to reach the object arrays.
                    if ((target = markerTargets[index - 90]) != -1) {
                        target += 60;
                        toScreen(objectX[target], objectY[target]);
                        int targetScreenX = AppTHQDAHC.screenX;
                        int targetScreenY = AppTHQDAHC.screenY;
                        byte level = unitLevels[target - 60];
                        int spriteOffset = 0;
                        int levelFrame = level % 5 - 1;
                        if (objectTypes[target] == 6) {
                            paintSpriteAt(graphics, 80, targetScreenX, targetScreenY, levelFrame);
                        }
                        if (objectTypes[target] == 8) {
                            paintSpriteAt(graphics, 81, targetScreenX, targetScreenY, levelFrame);
                        }
                        if (((objectTypes[target] == 9 ? 1 : 0) | (objectTypes[target] == 10 ? 1 : 0)) != 0) {
                            paintSpriteAt(graphics, 82, targetScreenX, targetScreenY, levelFrame);
                        }
                    }
                    return;
                }
            case 61:
                return;
            default:
                drawDefaultObject(index, type, worldX, worldY, x, y);
                return;
        }
        // Type 8 is drawn with type 1's sprite.
        if (type == 8) {
            type = 1;
        }
        // Unit objects start at index 60, so index 60 maps to entry 0 of the per-unit arrays.
        int unit = index - 60;
        // Units are drawn only while their timer holds Integer.MAX_VALUE; any other value hides
        // them here.
        if (objectTimers[index] != Integer.MAX_VALUE) {
            return;
        }
        int blinking = 0;
        if (unitFlashUntil[unit] > gameTime) {
            blinking = 1;
        }
        // The player's unit never blinks while its shield shows or in stage 4.
        if (type == 0 && shieldVisible | aliveTicks == 4) {
            blinking = 0;
        }
        int sprite = 44 + type;
        if (type == 9 || type == 10) {
            sprite = 52;
        }
        if (blinking == 0) {
            if (type != 0 && type != 9 && type != 10) {
                paintSprite(graphics, 58, x - 1, y - 1);
            } else {
                paintSprite(graphics, 58, x, y);
            }
            paintSpriteAt(graphics, sprite, x, y, frame);
        } else if ((frameTick >> 1 & 1) == 1) {
            if (type != 0 && type != 9) {
                paintSprite(graphics, 58, x - 1, y);
            } else {
                paintSprite(graphics, 58, x, y + 3);
            }
            paintSpriteAt(graphics, sprite, x, y, frame);
        }
        // The shield is solid until the last 2000 ms of the flash, then flickers.
        if (type == 0 && shieldVisible && (unitFlashUntil[unit] - 2000 > gameTime || (clock >> 1 & 1) == 1)) {
            paintSpriteAt(graphics, 79, x, y + 6, (frameTick >> 1) % 3);
        }
        y -= 46;
        if (groupStates[unitGroups[unit]] == 2) {
            paintSpriteAt(graphics, 53, x, y, 0);
        }
        byte status;
        if ((status = unitStatus[unit]) >= 4) {
            // Here the status 9 badge blinks from 8500 ms after its start time.
            if (status != 12 && (status != 9 || gameTime + 3500 < unitStatusTime[unit] + 12000 || (clock >> 2 & 1) == 1)) {
                paintSpriteAt(graphics, 53, x, y, status == 11 ? 0 : status - 4);
            }
            if (status == 12) {
                int elapsed;
                // After the rise animation, sprite 77 cycles its three frames every 150 ms.
                if ((elapsed = gameTime - unitStatusTime[unit]) > 1200) {
                    paintSpriteAt(graphics, 77, x, y, gameTime / 150 % 3);
                    return;
                }
                // Fixed-point progress (0..1024): rise, drop back, then settle
                int progress = (elapsed << 10) / 1200;
                int step = 0;
                if (progress < 768) {
                    paintSprite(graphics, 78, x, y - (24 * progress >> 10));
                    return;
                }
                if (progress < 896) {
                    progress -= 768;
                    paintSprite(graphics, 78, x, y - 18 + (24 * progress * 8 >> 10));
                    return;
                }
                progress -= 896;
                paintSprite(graphics, 78, x, y - 18 + 24 - (24 * progress * 3 >> 10));
                return;
            }
        }
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements PlayerListener, Runnable {
    public static int appState;
    private static int volumeLevel = 1;
    public static final String[] strings = new String[239];
    private static final int[] stringOffsets = new int[239];
    public static int canvasWidth;
    public static int canvasHeight;
    public static int keyState;
    private static boolean started;
    private static boolean paused;
    private static boolean exiting;
    private static long lastTick;
    private static byte[] resourceBuffer;
    private static boolean resourcesLoaded;
    private static int loadStep;
    private static boolean soundLoaded;
    private static byte[][] spriteData;
    private static short[][] spritePalettes;
    private static int currentTrack;
    private static int nextTrack;
    private static int trackLoops;
    private static boolean musicPlaying;
    private static final Cursor screenCursor;
    private static int currentScreen;
    private static int[] slotValues;
    private static int[] usedSlots;
    private static int usedSlotCount;
    private static int screenStartTime;
    private static int screenEndTime;
    private static boolean timerRunning;
    public static boolean gameCompleted;
    public static byte difficulty;
    public static boolean completionPending;
    public static int isoOffset;
    public static int worldWidth;
    public static int worldHeight;
    public static int screenX;
    public static int screenY;
    public static int worldX;
    public static int worldY;
    public static int tileAspect;
    public static final int viewWidth;
    public static final int viewHeight;
    public static final int[] fireDelayLight;
    public static final int[] fireDelayHeavy;
    public static final int exitRadius;
    private static int pendingMoney;
    public static int money;
    private static int pendingScore;
    public static int score;
    public static byte[] objectType;
    public static int[] objectGridX;
    public static int[] objectGridY;
    public static int[] objectX;
    public static int[] objectY;
    public static int[] objectWidth;
    public static int[] objectHeight;
    private static int[] objectAnimFrame;
    private static int[] objectAnimTimer;
    public static int[] objectTimer;
    public static byte[] spawnQueue;
    public static int playerObject;
    public static int[] objectLink;
    public static byte[] unitLevel;
    public static int[] unitReward;
    public static byte[] unitGroup;
    public static byte[] unitAnimState;
    public static byte[] unitState;
    public static int[] unitTarget;
    public static byte[] unitFacing;
    public static int[] unitLeader;
    public static int[] unitStateTime;
    public static int[] groupTargetX;
    public static int[] groupTargetY;
    public static int[] groupMemberCount;
    public static byte[] groupWaypoint;
    public static byte[] groupOrder;
    public static int[] groupOrderTime;
    public static int[] effectOriginX;
    public static int[] effectOriginY;
    public static int[] effectParam;
    public static int[] effectTargetX;
    public static int[] effectTargetY;
    public static int[] effectStartTime;
    public static int[] effectSpeed;
    public static int levelTime;
    public static int elapsedTicks;
    public static int lastUpdateTime;
    public static int focusObject;
    public static String[] messageLines;
    public static int escapedUnits;
    public static int lastDropX;
    public static int lastDropY;
    public static int startWaypoint;
    public static int exitWaypoint;
    public static int bonusWaypoint;
    public static boolean firstDrop;
    public static boolean levelEnded;
    public static int waypointX;
    public static int waypointY;
    public static int mapWidth;
    public static int mapHeight;
    private static byte[] levelData;
    public static int levelIndex;
    private static String levelName;
    public static int waveIndex;
    public static int waveTimer;
    public static int killCount;
    public static int bonusCount;
    public static final int levelCount;
    public static int cameraX;
    public static int cameraY;
    public static int scrollX;
    public static int scrollY;
    public static int reserveCount;
    public static int selectedOption;
    public static int menuOffset;
    public static int specialTile;
    public static final int projectileRange;
    public static boolean unitsActive;
    public static int targetTrigger;
    public static boolean musicEnabled;
    public static boolean levelFinished;
    public static int livesLeft;
    public static String statusText;
    public static Cursor mapCursor;
    public static int frameCount;
    public static boolean[] flags;
    public static boolean hudDirty;
    public static int highScore;
    public static String playerName;

    private static final boolean isSlotAvailable(int slot) {
        int result;
        // a result of 2 makes the slot available only when usedSlots does not list it; any other
        // result is used as an index into slotValues
        if ((result = queryValue(1, slot, 0)) == 2) {
            int found = 0;
            for (int j = 0; j < usedSlotCount; j++) {
                if (usedSlots[j] == slot) {
                    found = 1;
                    break;
                }
            }
            if (found == 0) {
                return true;
            }
            return false;
        }
        if (slotValues[result] == slot) {
            return true;
        }
        return false;
    }

    private static final void startScreenTimer() {
        screenCursor.reset();
        screenStartTime = getTime();
        if (isFlagSet(readSetting(57) & 0xff)) {
            // the upper 16 bits hold the screen's duration
            int duration;
            // a zero duration uses Integer.MAX_VALUE as the end, so the screen never times out
            if ((duration = queryValue(0, currentScreen, 1) >>> 16) > 0) {
                screenEndTime = screenStartTime + duration;
                return;
            }
            screenEndTime = Integer.MAX_VALUE;
        }
    }

    private static final void clearSlots() {
        usedSlotCount = 0;
        for (int j = 0; j < slotValues.length; j++) {
            // -128 marks an empty entry
            slotValues[j] = -128;
        }
    }

    public static final boolean updateSelection() {
        // an empty list never changes the selection
        if (getItemCount() == 0) {
            return false;
        }
        int current;
        int index = current = getSelectedIndex();
        switch (currentScreen) {
            case 2:
            case 8:
            case 9:
            case 11:
            case 21:
            case 23:
                // only these screens move the selection; elsewhere index stays equal to current
                // and false is returned
                index = nextIndex(getSelectedIndex(), getItemCount(), true);
                break;
            default:
                break;
        }
        if (index != current) {
            setSelectedIndex(index);
            return true;
        }
        return false;
    }

    public static final void drawString(int value, Graphics g, int x1, int y1, int x2, int y2, int extra) {
        // values outside 1 to 4 draw nothing
        switch (value) {
            case 1:
                drawPlain(g, x1, y1, x2, y2, extra);
                break;
            case 2:
                drawShadowed(g, x1, y1, x2, y2, extra);
                break;
            case 3:
                drawOutlined(g, x1, y1, x2, y2, extra);
                break;
            case 4:
                drawFramed(g, x1, y1, x2, y2, extra);
                break;
        }
    }

    public static final void resetProgress() {
        difficulty = 0;
        gameCompleted = false;
        completionPending = false;
    }

    public static final int saveStream(byte[] data, int size) {
        // writes the same pair 18 times, 36 bytes from size on, and returns the offset past them;
        // completion is stored inverted, 0 meaning completed
        for (int j = 0; j < 18; j++) {
            data[size++] = gameCompleted ? (byte) 0 : (byte) 1;
            data[size++] = difficulty;
        }
        return size;
    }

    public static final int loadStream(byte[] data, int size) {
        // reads the same 36 bytes; each pair overwrites the previous one, so only the last pair
        // counts
        for (int j = 0; j < 18; j++) {
            gameCompleted = data[size++] == 0;
            difficulty = data[size++];
        }
        return size;
    }

    public static String getTitle() {
        return getString(230);
    }

    public static boolean getState() {
        return gameCompleted;
    }

    public static boolean isPlaying() {
        return completionPending;
    }

    public static void selectNormalDifficulty() {
        difficulty = 0;
        saveSettings();
    }

    public static void selectHardDifficulty() {
        difficulty = 1;
        saveSettings();
    }

    public static final void markCompleted() {
        gameCompleted = true;
        completionPending = true;
        flags[18] = true;
    }

    public static final void initWorldMetrics() {
        worldWidth = toWorld(24 * mapWidth);
        worldHeight = toWorld(24 * mapHeight);
        // 24 * mapHeight divided by the square root of 2, e.g. mapHeight 20 gives sqrt(115200) =
        // 339; the squared product overflows an int beyond about 1930 rows
        isoOffset = sqrt(24 * mapHeight * 24 * mapHeight / 2);
        tileAspect = fixedDiv(24 << 12, 17 << 12);
    }

    // a 24 pixel tile spans 69632 (17 << 12) world units
    public static final int toWorld(int pixels) {
        // e.g. 48 pixels give 139264; pixels * 69632 overflows an int beyond 30840 pixels
        return pixels * 69632 / 24;
    }

    public static final int toScreen(int units) {
        // inverse of toWorld with truncation, e.g. 69631 units give 23 pixels
        return units * 24 / 69632;
    }

    /**
     * removes isoOffset, scales to world units and rotates by 45 degrees; results land in worldX
     * and worldY and are overwritten by the next call
     */
    public static final void screenToWorld(int x, int y) {
        int offsetX = toWorld(x - isoOffset);
        int offsetY = toWorld(y);
        int xPlus = projectAngle(45, offsetX);
        int yMinus = projectAngle(-45, offsetY);
        int yPlus = projectAngle(45, offsetY);
        int xMinus = projectAngle(-45, offsetX);
        worldX = xPlus - yMinus;
        worldY = yPlus + xMinus;
    }

    /**
     * rotates back, scales to pixels and adds isoOffset; results land in screenX and screenY,
     * which callers such as expireObject read right after the call
     */
    public static final void worldToScreen(int x, int y) {
        int xBack = projectAngle(135, x);
        int yFront = projectAngle(45, y);
        int yBack = projectAngle(135, y);
        int xFront = projectAngle(45, x);
        screenX = toScreen(xBack - yFront) + isoOffset;
        screenY = toScreen(yBack + xFront);
    }

    // rounds to the nearest tile
    public static final int toTile(int units) {
        // a remainder above half a tile rounds up and exactly half rounds down, e.g. 104448 (1.5
        // tiles) gives 1 and 104449 gives 2; negative units truncate toward zero first
        return units / 69632 + (units % 69632 > 34816 ? 1 : 0);
    }

    public static final int tileToWorldX(int tile) {
        return tile * 69632;
    }

    public static final int tileToWorldY(int tile) {
        return tile * 69632;
    }

    // x in the upper 32 bits, y in the lower 32 bits
    public static final long packTilePosition(int tileX, int tileY) {
        // the mask keeps a negative y from sign-extending over x; unpack with (int) (v >> 32) and
        // (int) v
        return (long) tileToWorldX(tileX) << 32 | tileToWorldY(tileY) & 0xffffffffL;
    }

    public static final int distanceScale(int dx, int dy, int limit) {
        int x = dx;
        int absX = dx < 0 ? -x : x;
        int y = dy;
        int absY = dy < 0 ? -y : y;
        int distance;
        // octagonal length estimate without a square root, e.g. 3000 and 4000 give max(4666, 4000)
        // = 4666 against a true 5000
        if ((distance = max((absX + absY) * 2 / 3, max(absX, absY))) > limit) {
            // beyond the limit the result is distance divided by limit; within it 4096 is
            // returned, matching the 12 bit shifts used for world units
            return fixedDiv(distance, limit);
        }
        return 4096;
    }

    public static final boolean isWithinRadius(int dx, int dy, int radius) {
        // squared lengths are compared so no root is needed; a point exactly on the radius counts
        // as inside
        if (fixedMul(dx, dx) + fixedMul(dy, dy) <= fixedMul(radius, radius)) {
            return true;
        }
        return false;
    }

    public static final void loadFrame() {
        // the arrays are allocated only on the first call; later calls just reset them
        if (objectType == null) {
            objectX = new int[125];
            objectY = new int[125];
            objectType = new byte[125];
            objectGridX = new int[125];
            objectGridY = new int[125];
            objectWidth = new int[125];
            objectHeight = new int[125];
            objectTimer = new int[125];
            objectLink = new int[125];
            unitLevel = new byte[30];
            unitReward = new int[30];
            unitAnimState = new byte[30];
            unitGroup = new byte[30];
            unitState = new byte[30];
            unitStateTime = new int[30];
            unitTarget = new int[30];
            unitFacing = new byte[30];
            unitLeader = new int[30];
            objectAnimFrame = new int[125];
            objectAnimTimer = new int[125];
            groupTargetY = new int[30];
            groupTargetX = new int[30];
            groupMemberCount = new int[30];
            groupWaypoint = new byte[30];
            groupOrder = new byte[30];
            groupOrderTime = new int[30];
            effectOriginX = new int[35];
            effectOriginY = new int[35];
            effectParam = new int[35];
            effectTargetX = new int[35];
            effectStartTime = new int[35];
            effectSpeed = new int[35];
            effectTargetY = new int[35];
            spawnQueue = new byte[60];
            messageLines = new String[5];
        }
        resetObjects();
    }

    public static final void resetObjects() {
        // -1 in objectType marks a free slot
        for (int j = 0; j < 125; j++) {
            objectX[j] = -1;
            objectY[j] = -1;
            objectType[j] = -1;
            objectGridX[j] = -1;
            objectGridY[j] = -1;
            objectLink[j] = -1;
            objectTimer[j] = Integer.MAX_VALUE;
        }
        for (int j = 0; j < 30; j++) {
            unitAnimState[j] = 0;
            // units start at level 1; the group arrays share this loop because there are as many
            // groups as units
            unitLevel[j] = 1;
            unitGroup[j] = -1;
            unitTarget[j] = -1;
            groupMemberCount[j] = 0;
            groupTargetX[j] = -1;
            groupTargetY[j] = -1;
            unitReward[j] = 0;
            groupWaypoint[j] = -1;
            groupOrder[j] = 0;
            unitLeader[j] = -1;
        }
        resetEffects();
        pendingMoney = 0;
        money = 0;
        pendingScore = 0;
        score = 0;
        lastUpdateTime = 0;
        elapsedTicks = 0;
        playerObject = -1;
        focusObject = -1;
        escapedUnits = 0;
        startWaypoint = -1;
        exitWaypoint = -1;
        bonusWaypoint = -1;
        levelEnded = false;
        firstDrop = true;
    }

    public static final void spawnDrop(int x, int y) {
        int index = createObject(54, 1, x, y, -1, -1, -1, -1, -1);
        lastDropX = x;
        lastDropY = y;
        // when no drop object can be created the unit spawns at once, with the same spawnAt call
        // that an expired type 54 object makes after 1600 ms
        if (index != -1) {
            objectTimer[index] = 1600;
            return;
        }
        spawnAt(0, x, y, (byte) 0);
        mapCursor.trigger();
    }

    public static final void destroyPlayer() {
        clearSelection();
        // without a player, or without a slot for the type 55 object, the state changes at once
        // instead of after the 1600 ms that object's expiry waits
        if (playerObject == -1) {
            changeState(64);
            return;
        }
        int index;
        if ((index = createObject(55, 1, objectX[playerObject], objectY[playerObject], -1, -1, -1, -1, -1)) != -1) {
            objectTimer[index] = 1600;
            removeObject(playerObject);
            return;
        }
        changeState(64);
    }

    public static final void updateObjects() {
        int now = getGameTime();
        if (unitsActive) {
            updateUnits();
            moveUnits();
        }
        updateEffects();
        // animateObject runs every other frame, while advanceObject runs every frame
        int oddFrame = (frameCount & 1) == 1 ? 1 : 0;
        for (int i = 0; i < 125; i++) {
            if (objectType[i] != -1) {
                // Integer.MAX_VALUE means no countdown; any other value drops by the game time
                // elapsed since the previous update, and the object expires once it goes below
                // zero
                if (objectTimer[i] != Integer.MAX_VALUE) {
                    objectTimer[i] -= now - lastUpdateTime;
                    // when expireObject returns false the object keeps its slot and still gets its
                    // per-type handling below
                    if (objectTimer[i] < 0 && expireObject(i)) {
                        continue;
                    }
                }
                // slots 90 to 124 hold effect objects, and i - 90 indexes the 35 effect arrays
                if (i >= 90) {
                    int slot = i - 90;
                    if (objectType[i] >= 62 && objectType[i] <= 69 || objectType[i] == 14) {
                        if (oddFrame != 0) {
                            animateObject(i);
                        }
                        advanceObject(i);
                    }
                    if (objectType[i] == 71) {
                        int startTime = effectStartTime[slot];
                        // two steps, each taken once: 500 ms after the effect starts, an explosion
                        // at the player's position offset by half its size; on a later update a
                        // type 47 object and a 250 ms countdown on the player, so the player
                        // object expires shortly after
                        if (effectParam[slot] == 0 && now - startTime > 500 && playerObject != -1) {
                            spawnExplosion(2, objectX[playerObject] - (objectWidth[playerObject] >> 1), objectY[playerObject] - (objectHeight[playerObject] >> 1));
                            effectParam[slot]++;
                        } else if (effectParam[slot] == 1 && now - startTime > 500 && playerObject != -1) {
                            int index;
                            if ((index = createObject(47, queryValue(9, 0, 0), objectX[playerObject], objectY[playerObject], -1, -1, -1, 0, -1)) != -1) {
                                objectTimer[index] = 500;
                            }
                            objectTimer[playerObject] = 250;
                            effectParam[slot]++;
                        }
                    }
                }
            }
        }
        updateParticles();
        lastUpdateTime = now;
    }

    public static final boolean expireObject(int i) {
        byte type;
        if ((type = objectType[i]) >= 0 && type <= 10) {
            worldToScreen(objectX[i], objectY[i]);
            if (type == 7) {
                spawnExplosion(4, objectX[i], objectGridY[i]);
            } else if (type != 0) {
                Effects.spawnFlash(screenX << 12, screenY << 12, 1000, 1024, i);
                for (int n = 0; n < 3; n++) {
                    int offsetX = -7 + random(15);
                    int offsetY = -7 + random(15);
                    addDecal(62, screenX + offsetX, screenY + offsetY, random(5));
                }
            }
        } else if (type == 64) {
            // e.g. a parameter of 45 gives size 3; anything below 15 gives 0
            spawnExplosion(2 * effectParam[i - 90] / 30, objectX[i], objectY[i]);
        } else if (type == 53) {
            activateBonus();
        } else if (type == 49) {
            openGate(effectParam[i - 90], i);
        } else if (type == 71) {
            // with no reserves left the game ends, otherwise a new drop lands where this object
            // was
            if (reserveCount <= 0 && !levelFinished) {
                endGame();
            } else if (!levelFinished) {
                spawnDrop(objectX[i], objectY[i]);
            }
        } else if (type == 54) {
            spawnAt(0, objectX[i], objectY[i], (byte) 0);
            if (firstDrop) {
                int mode;
                // the first drop shows tutorial 0 except in modes 9 and 16 and skips the cursor
                // trigger
                if ((mode = getMode()) != 9 && mode != 16) {
                    showTutorial(0);
                }
                firstDrop = false;
            } else {
                mapCursor.trigger();
            }
        } else if (type == 55) {
            changeState(64);
        } else if (type == 58) {
            byte waypoint;
            loadWaypoint(waypoint = (byte) effectParam[i - 90]);
            int index;
            // a type 57 object delays the script spawn by 1600 ms; if none can be created the
            // spawn happens at once
            if ((index = createObject(57, 1, waypointX, waypointY, -1, -1, -1, waypoint, -1)) != -1) {
                objectTimer[index] = 1600;
            } else {
                ScriptPlayer.spawnObject(10, 1, waypoint, (byte) -1, (byte) -1, (byte) 10, true);
            }
        } else if (type == 57) {
            ScriptPlayer.spawnObject(10, 1, (byte) effectParam[i - 90], (byte) -1, (byte) -1, (byte) 10, true);
        } else if (type == 59) {
            triggerEvent(6, objectX[i], objectY[i], true);
            loadWaypoint(81);
            worldToScreen(waypointX, waypointY);
            // one tile lower
            screenY += 24;
            int count = 0;
            // covers an 8 by 8 diamond of tiles around the waypoint
            for (int row = 0; row < 8; row++) {
                // steps of 17 pixels, e.g. row 3 starts 51 pixels up and left
                int rowX = screenX - row * 170 / 10;
                int rowY = screenY - row * 170 / 10;
                for (int col = 0; col < 8; col++) {
                    int x = rowX + col * 170 / 10;
                    int y = rowY - col * 170 / 10;
                    addDecal(43, x, y, 0);
                    // smoke only on the first three rows, 24 of the 64 tiles
                    if (row < 3) {
                        Effects.spawnSmoke(x + (24 + random(24)) << 12, y + (24 + random(24)) << 12, 2000, 9);
                    }
                }
            }
        } else if (type == 50 && effectParam[i - 90] == targetTrigger) {
            // the trigger object stays in place; setting its timer back to Integer.MAX_VALUE keeps
            // it from expiring again on the next update
            completeLevel();
            objectTimer[i] = Integer.MAX_VALUE;
            return false;
        }
        removeObject(i);
        return true;
    }

    public static final void updateUnits() {
        if (unitsActive && playerObject != -1 && !levelFinished) {
            int now = getLogicTime();
            // firing is checked every 5th frame, movement and state timeouts every 4th
            int fireFrame = frameCount % 5 == 0 ? 1 : 0;
            int moveFrame = frameCount % 4 == 0 ? 1 : 0;
            for (int unit = 0; unit < 30; unit++) {
                // units occupy object slots 60 to 89, so unit n is object n + 60; the same loop
                // index also serves as a group index further down, since groups share the 0 to 29
                // range
                int obj = unit + 60;
                // units with a running countdown are on their way out and get no state handling
                if (moveFrame != 0 && objectType[obj] != -1 && objectTimer[obj] == Integer.MAX_VALUE) {
                    if (exitWaypoint != -1 && obj == playerObject) {
                        loadWaypoint(exitWaypoint);
                        // the exit counts once the player's position, offset by half its size,
                        // lies within exitRadius of the exit waypoint
                        if (isWithinRadius(waypointX - (objectX[obj] - (objectWidth[obj] >> 1)), waypointY - (objectY[obj] - (objectHeight[obj] >> 1)), exitRadius)) {
                            onExitReached();
                        }
                    }
                    if (obj != playerObject) {
                        // timeouts in ms: state 4 returns to 0 after 500, 5 to 0 after 5000, 9 to
                        // 11 after 12000, 11 to 0 after 500, 12 to 11 after 6000
                        switch (unitState[unit]) {
                            case 2:
                                break;
                            case 4:
                                if (now > unitStateTime[unit] + 500) {
                                    setUnitState(unit, (byte) 0, -1, false);
                                    if (groupOrder[unitGroup[unit]] != 7) {
                                        setGroupOrder(unitGroup[unit], (byte) 7, unit, false);
                                    }
                                }
                                break;
                            case 5:
                                if (now > unitStateTime[unit] + 5000) {
                                    setUnitState(unit, (byte) 0, -1, false);
                                }
                                break;
                            case 9:
                                if (now > unitStateTime[unit] + 12000) {
                                    setUnitState(unit, (byte) 11, -1, true);
                                }
                                break;
                            case 11:
                                if (unitStateTime[unit] + 500 < now) {
                                    setUnitState(unit, (byte) 0, -1, false);
                                }
                                break;
                            case 12:
                                if (now > unitStateTime[unit] + 6000) {
                                    setUnitState(unit, (byte) 11, -1, true);
                                }
                                break;
                            default:
                                {
                                    byte group = unitGroup[unit];
                                    int dx = groupTargetX[group] - objectX[obj];
                                    int dy = groupTargetY[group] - objectY[obj];
                                    // 104448 is 1.5 tiles
                                    if (groupOrder[group] == 8 && isWithinRadius(dx, dy, 104448)) {
                                        setGroupOrder(group, (byte) 10, unit, false);
                                        break;
                                    }
                                    // 34816 is half a tile; arriving at the group's own waypoint
                                    // means the unit escapes
                                    if (isWithinRadius(dx, dy, 34816)) {
                                        loadWaypoint(groupWaypoint[group]);
                                        if (groupTargetX[group] == waypointX && groupTargetY[group] == waypointY) {
                                            removeObject(obj);
                                            escapedUnits++;
                                            // the game ends only on the last life, once escapes
                                            // exceed the limit
                                            if (livesLeft <= 1 && escapedUnits > getEscapeLimit()) {
                                                endGame();
                                                break;
                                            }
                                            showTutorial(3);
                                            break;
                                        }
                                        if (groupOrder[group] != 9) {
                                            // tile 31 matters only while specialTile is set
                                            if (specialTile != -1 && getTile(toTile(groupTargetX[group]), toTile(groupTargetY[group])) == 31 && tryBlockUnit(obj)) {
                                                // continue also skips the group update for the group
                                                // whose index equals this unit's, for this frame
                                                continue;
                                            }
                                            groupTargetX[group] = waypointX;
                                            groupTargetY[group] = waypointY;
                                        }
                                    }
                                    break;
                                }
                        }
                    }
                }
                if (groupMemberCount[unit] > 0) {
                    if ((groupOrder[unit] != 5 || groupOrderTime[unit] + 5000 >= now) && groupOrder[unit] == 2 && groupOrderTime[unit] + 500 < now) {
                        int leader = getGroupLeader(unit);
                        // a leader of type below 6 gives order 7, any other order 8; leader - 60
                        // turns the object back into a unit index
                        setGroupOrder(unit, objectType[leader] < 6 ? (byte) 7 : (byte) 8, leader - 60, false);
                    }
                    if (fireFrame != 0 && groupOrder[unit] == 10) {
                        for (int member = 0; member < 30; member++) {
                            int memberObj = member + 60;
                            if (objectType[memberObj] != -1 && unitGroup[member] == unit) {
                                // difficulty indexes the delay arrays directly, so it must stay
                                // within their length; only 0 and 1 are set in this file
                                int fireDelay = fireDelayLight[difficulty];
                                if (objectType[memberObj] >= 8) {
                                    fireDelay = fireDelayHeavy[difficulty];
                                }
                                if (unitState[member] == 0) {
                                    unitAnimState[member] = 4;
                                    aimAt(member, findTarget(member));
                                } else if (unitState[member] == 2 && now > unitStateTime[member] + fireDelay) {
                                    unitAnimState[member] = 4;
                                    int target;
                                    if ((target = unitTarget[member]) != -1) {
                                        target = findTarget(member);
                                    }
                                    if (target != -1) {
                                        // same packing as packTilePosition, with dx in the upper
                                        // word and dy masked into the lower
                                        long delta = (long) (objectX[target] - objectX[memberObj]) << 32 | objectY[target] - objectY[memberObj] & 0xffffffffL;
                                        long zero = 0L;
                                        int angle = angleOf(delta);
                                        if (objectType[memberObj] == 10) {
                                            // three shots spread 20 degrees apart
                                            int shotAngle = angle - 20;
                                            for (int shot = 0; shot < 3; shot++) {
                                                long offset = polarOffset(360 - shotAngle, projectileRange);
                                                int startX = objectX[memberObj];
                                                long zeroOffset = 0L;
                                                int endX = startX + (int) (offset >> 32);
                                                int endY = objectY[memberObj] + (int) offset;
                                                createObject(67, toWorld(2), objectX[memberObj], objectY[memberObj], endX, endY, member, -1, 0);
                                                shotAngle += 20;
                                            }
                                        } else {
                                            long offset = polarOffset(360 - angle, projectileRange);
                                            int endX = objectX[memberObj] + (int) (offset >> 32);
                                            int endY = objectY[memberObj] + (int) offset;
                                            createObject(67, toWorld(2), objectX[memberObj], objectY[memberObj], endX, endY, member, -1, 0);
                                        }
                                        // restarting the state time makes the next shot wait a
                                        // full fire delay
                                        unitStateTime[member] = now;
                                        int flash;
                                        if ((flash = createObject(60, toWorld(2), objectX[memberObj], objectY[memberObj], -1, -1, member, -1, 0)) != -1) {
                                            // the muzzle flash lasts 150 ms
                                            objectTimer[flash] = 150;
                                        }
                                        setFacing(member, (byte) directionOf(objectGridX[target] - objectGridX[memberObj], objectGridY[target] - objectGridY[memberObj]), false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    private static final void moveUnits() {
        for (int i = 0; i < 30; i++) {
            // only units without a countdown move
            if (objectType[i + 60] != -1 && objectTimer[i + 60] == Integer.MAX_VALUE) {
                moveUnit(i);
            }
        }
    }

    public static final int getUnitTargetX(int unit) {
        byte group = unitGroup[unit];
        // -1 whenever the unit is in any state other than 0
        if (unitState[unit] != 0) {
            return -1;
        }
        return groupTargetX[group];
    }

    public static final int getUnitTargetY(int unit) {
        byte group = unitGroup[unit];
        if (unitState[unit] != 0) {
            return -1;
        }
        return groupTargetY[group];
    }
}

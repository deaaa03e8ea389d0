import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Entities share one table of 125 slots: 0-59 are statics, 60-89 mobile units and 90-124 effects.
 * Per-unit arrays are indexed by slot minus 60 and per-effect arrays by slot minus 90. drawOrder
 * is kept packed, with -1 after the last entry.
 */
public class AppTHQDAHC extends MIDlet implements PlayerListener, Runnable {

    public static int screenHeight;
    private static final int[] cooldowns = new int[239];
    public static int frameCounter;
    public static int scoreX;
    public static int scoreY;
    private static boolean keyClearFlag;
    private static boolean keyTimerFlag;
    private static boolean keyRepeatFlag;
    private static byte[][] glyphMetrics;
    private static int releaseTime;
    public static int currentStage;
    private static Image[] spriteImages;
    public static int counter;
    private static boolean busy;
    private static boolean bossActive;
    public static byte difficulty;
    public static int levelIndex;
    public static int mapHeight;
    public static int tileSize;
    public static final int baseRange;
    public static final int attackRange;
    public static final int maxUnits;
    public static final int defaultSpeed;
    public static final int pathSpeed;
    public static final int MAX_ENTRIES;
    public static final int[] HEIGHTS;
    private static int animFrame;
    public static int activeUnits;
    private static int effectCount;
    public static int activeBuildings;
    public static byte[] unitKinds;
    public static int[] leftEdge;
    public static int[] pathY;
    public static int[] unitX;
    public static int[] unitY;
    public static int[] widths;
    public static int[] heights;
    private static int[] lastDx;
    private static int[] lastDy;
    public static int[] atanTable;
    public static byte[] active;
    public static int selectedUnit;
    public static int[] drawOrder;
    public static byte[] buildingType;
    public static int[] buildingTimer;
    public static byte[] buildingUnit;
    public static byte[] animFrame3;
    public static byte[] buildingMode;
    public static int[] buildingTarget;
    public static byte[] buildingFlag;
    public static int[] buildingLastHit;
    public static int[] buildingBirth;
    public static int[] attackTimer;
    public static int[] buildingY;
    public static int[] buildingLevel;
    public static byte[] buildingFaction;
    public static byte[] buildingKind;
    public static int[] buildingStart;
    public static int[] attackX;
    public static int[] attackY;
    public static int[] buildTimer;
    public static int[] damageB;
    public static int[] itemIndex;
    public static int[] itemTimes;
    public static int[] attackRadius;
    public static int moveDx;
    public static int frameTime;
    public static int gridDepth;
    public static int cursorX;
    public static int cursorY;
    public static int altTarget;
    public static int baseIndex;
    public static int baseX;
    public static int baseY;
    private static String helpText;
    public static final int hitRadius;
    public static int alertTimer;
    public static int hintCount;
    public static boolean allowRally;
    public static int elapsedFrames;
    public static int comboCount;
    public static int enemySpeed;
    public static int bestIndex;
    public static int bulletDelay;
    public static int elapsed;
    public static boolean autoPlay;
    public static int activeEffect;
    public static boolean forceRedraw;
    public static int tutorialStep;
    public static boolean[] blockedCells;

    /**
     * Moves unit i by one step toward its group's point. Collision pushes are added into moveDx
     * and frameTime along the way.
     */
    private static final void updateUnit(int i) {
        byte type = buildingUnit[i];
        byte btype = buildingKind[type];
        int baseSpeed;
        // Units whose group kind has zero speed in HEIGHTS stay put, and so does everyone while no
        // unit is selected.
        if ((baseSpeed = HEIGHTS[btype]) == 0 || selectedUnit == -1) {
            return;
        }
        int u = i + 60;
        int bldgX = unitX[u];
        int bldgY = unitY[u];
        int targetX = 0;
        int targetY = 0;
        int tgtX = getBuildingX(i);
        int tgtY = getBuildingY(i);
        // Only group kinds above 4 steer, and only when the group has a target point (neither
        // coordinate is -1).
        if (btype > 4 && tgtX != -1 && tgtY != -1) {
            int mx = horizontalDir(buildingType[i]) * 24;
            int my = verticalDir(buildingType[i]) * 24;
            targetX = toFixed(mx);
            targetY = toFixed(my);
            // For 500 time units after a facing change the unit keeps walking 24 units along its
            // facing. After that it heads for the point, and each step is the remaining offset
            // over twice the group's unit count: an offset of 96 with 3 units gives 16.
            if (buildingTimer[i] + 500 < getPosB()) {
                targetX = (tgtX - bldgX) / (buildingLevel[type] * 2);
                targetY = (tgtY - bldgY) / (buildingLevel[type] * 2);
            }
            if (u == selectedUnit) {
                // Snap onto the target once it is within one step
                if (((tgtX - bldgX < 0) ? -(tgtX - bldgX) : tgtX - bldgX) <= 
                        ((targetX < 0) ? -targetX : targetX) + 1) {
                    targetX = tgtX - bldgX;
                }
                if (((tgtY - bldgY < 0) ? -(tgtY - bldgY) : tgtY - bldgY) <= 
                        ((targetY < 0) ? -targetY : targetY) + 1) {
                    targetY = tgtY - bldgY;
                }
            }
        }
        // These globals must be set before hasCollision, because steerAround adds its push into
        // them.
        moveDx = targetX;
        frameTime = targetY;
        if (((targetX < 0) ? -targetX : targetX) > 0 
                || ((targetY < 0) ? -targetY : targetY) > 0) {
            boolean collided = hasCollision(u, bldgX, bldgY);
            int dist = scaleForDistance(moveDx, frameTime, baseSpeed);
            moveUnit(u, projectComponent(moveDx, dist), 
                    projectComponent(frameTime, dist), true, collided);
            // Facing is re-aimed at the point only when no static blocked the move and the 500
            // window is over.
            if (!collided && buildingTimer[i] + 500 < getPosB()) {
                setFacing(i, (byte) dominantMask(tgtX - bldgX, tgtY - bldgY), false);
            }
        } else if (animFrame3[i] != 4 && (counter & 1) == 0) {
            animFrame3[i] = 0;
        }
    }

    /**
     * Returns true when a static slot or a tile of kind 4 or 22 overlaps unit u. Every overlap
     * also pushes moveDx and frameTime away.
     */
    private static final boolean hasCollision(int u, int x, int y) {
        boolean blocked = false;
        // unitX is the right edge, so these give the centre of u, which is compared against the
        // other centres.
        int left = x - widths[u] / 2;
        int top = y - heights[u] / 2;
        for (int i = 0; i < 30 + 60; i++) {
            if (unitKinds[i] != -1 && i != u) {
                int dx = left - (leftEdge[i] + widths[i] / 2);
                int dy = top - (pathY[i] + heights[i] / 2);
                int minDx = (widths[u] + widths[i]) / 2;
                int minDy = (heights[u] + heights[i]) / 2;
                if (((dx < 0) ? -dx : dx) < minDx && ((dy < 0) ? -dy : dy) < minDy) {
                    // Only statics (slots below 60) block. Contact between the selected unit and
                    // another unit costs 2 health and triggers attackUnit.
                    if (i < 60) {
                        blocked = true;
                    } else if (i == selectedUnit) {
                        reduceHealth(2);
                        attackUnit(u, -1, true);
                    } else if (u == selectedUnit && i >= 60) {
                        reduceHealth(2);
                        attackUnit(i, -1, true);
                        continue;
                    }
                    steerAround(dx, dy, minDx, minDy);
                }
            }
        }
        int xo = roundToTile(x - (widths[u] >> 1));
        int yo = roundToTile(y - (heights[u] >> 1));
        byte cell = getTile(xo, yo);
        if (cell == 4 || cell == 22) {
            blocked = true;
            steerAround(left - tileToFixed(xo), top - tileToFixedRaw(yo), 
                    (widths[u] + toFixed(24)) / 2, (heights[u] + toFixed(24)) / 2);
        }
        return blocked;
    }

    /**
     * Turns the offset into a diagonal push, scaled by how far the boxes still overlap.
     */
    private static final void steerAround(int diffX, int diffY, int minDx, int minDy) {
        int hyp = scaleByRatio(diffX, diffX) + scaleByRatio(diffY, diffY);
        int dir = quantizeAngle(hyp);
        // The length is kept at least 1 before it is used to scale both components.
        int safe = max(dir, 1);
        int dx = projectComponent(diffX, safe);
        int dy = projectComponent(diffY, safe);
        // The smaller component takes the larger one's size, and whether the two signs agree is
        // kept. This makes the push diagonal.
        if (((dx < 0) ? -dx : dx) < ((dy < 0) ? -dy : dy)) {
            if (signum(dx) != signum(dy)) {
                dx = -dy;
            } else {
                dx = dy;
            }
        } else if (signum(dx) != signum(dy)) {
            dy = -dx;
        } else {
            dy = dx;
        }
        moveDx += scaleByRatio(dx, (minDx - diffX < 0) ? -(minDx - diffX) : (minDx - diffX)) / (1);
        frameTime += scaleByRatio(dy, (minDy - diffY < 0) ? -(minDy - diffY) : (minDy - diffY)) / (1);
    }

    /**
     * Returns false only when the move takes the entity off the map. The slot is then already
     * freed, so callers must not touch it.
     */
    public static final boolean moveUnit(int u, int dx, int dy, boolean isAnim, boolean byObject) {
        // A zero move changes nothing, and lastDx/lastDy keep their old values.
        if (dx == 0 && dy == 0) {
            return true;
        }
        int newLx = leftEdge[u] + dx;
        int newRx = newLx;
        int newTy = pathY[u] + dy;
        int newBy = newTy;
        int newX = unitX[u] + dx;
        int newY = unitY[u] + dy;
        if (newX < 0 || newRx > levelIndex || newY < 0 || newBy > mapHeight) {
            removeEntity(u);
            return false;
        }
        leftEdge[u] = newLx;
        pathY[u] = newTy;
        unitX[u] = newX;
        unitY[u] = newY;
        lastDx[u] = dx;
        lastDy[u] = dy;
        if (u == selectedUnit) {
            cursorX = newX;
            cursorY = newY;
            byte b = (byte) (buildingUnit[selectedUnit - 60]);
            // When the selected unit comes within range of its group's point, a live activeEffect
            // slot whose atanTable is still MAX_VALUE is removed.
            if (activeEffect != -1 
                    && atanTable[activeEffect] == Integer.MAX_VALUE 
                    && isWithinRange(attackTimer[b] - newX, buildingY[b] - newY, 69632)) {
                removeEntity(activeEffect);
            }
            updateCamera(true);
        }
        // Walking frames cycle 0-3, advancing on even ticks only.
        if (isAnim && u >= 60 && u < 90) {
            int i = u - 60;
            if ((counter & 1) == 0) {
                animFrame3[i]++;
                if (animFrame3[i] >= 4) {
                    animFrame3[i] = 0;
                }
            }
            if (byObject) {
                setFacing(i, (byte) (dominantMask(dx, dy)), false);
            }
        }
        return true;
    }

    /**
     * While autoPlay is on, the selected unit's facing changes only when force is set.
     */
    public static final void setFacing(int i, byte newType, boolean force) {
        if (i + 60 == selectedUnit && autoPlay && !force) {
            return;
        }
        // The timer restarts only on a real change, which starts updateUnit's 500 window.
        if (newType != buildingType[i]) {
            buildingTimer[i] = getPosB();
        }
        if (i + 60 == selectedUnit) {
            updateCamera(false);
        }
        buildingType[i] = newType;
    }

    public static final void updateProjectiles() {
        // After a removal the same index is visited again. The freed slot is then skipped.
        for (int i = 0; i < 35; i++) {
            if (unitKinds[i + 90] == -1) {
                continue;
            }
            if (!updateProjectile(i)) {
                i--;
            }
        }
    }

    public static final boolean updateProjectile(int i) {
        int m = i + 90;
        if (attackX[i] == -1 || unitKinds[m] == 62) {
            return true;
        }
        byte ntype = unitKinds[m];
        // Since leftEdge plus width is unitX, this is the target minus the right and bottom edges.
        int dx = attackX[i] - (leftEdge[m] + widths[m]);
        int dy = attackY[i] - (pathY[m] + heights[m]);
        // Kinds 62-69 are removed on reaching the target, and false tells the caller the slot is
        // gone.
        if (dx == 0 && dy == 0 && ntype >= 62 && ntype <= 69) {
            removeEntity(i + 90);
            return false;
        }
        int baseSpeed = defaultSpeed;
        switch (ntype) {
            case 14:
                baseSpeed = attackRange;
                break;
            case 52:
                baseSpeed = 2 * attackRange;
                break;
            case 67:
                baseSpeed = maxUnits;
                break;
            case 63:
            case 66:
            case 68:
                baseSpeed = MAX_ENTRIES;
                break;
            case 62:
                baseSpeed = pathSpeed;
                break;
            case 64:
                baseSpeed = maxUnits;
                // Kind 64 speeds up with atanTable up to 1000. At 0 the speed is 1, and at 500 it
                // is 1 plus half of maxUnits.
                if (atanTable[m] < 1000) {
                    baseSpeed = 1 + baseSpeed * (atanTable[m]) / 1000;
                }
                break;
        }
        int dist = scaleForDistance(dx, dy, baseSpeed);
        moveUnit(m, projectComponent(dx, dist),
                projectComponent(dy, dist), true, false);
        return true;
    }

    public static final void renderEntities() {
        for (int i = 0; i < 125; i++) {
            int n;
            if ((n = drawOrder[i]) == -1) {
                // The list is packed, so the first -1 ends it.
                return;
            }
            drawUnit(n, unitKinds[n], unitX[n], unitY[n], getSpriteId(n));
        }
    }

    public static final void refreshStats() {
        initArrays();
    }

    public static final int createStatic(int ntype, int width, int height, int x, int y) {
        // The count rises before placeEntity. If placement fails, removeEntity brings it back
        // down.
        if (animFrame == 60) {
            return -1;
        }
        int n = findFreeSlot(0);
        animFrame++;
        // The kind and the draw entry are set before placement because removeEntity reads the kind
        // and closes the draw list.
        unitKinds[n] = (byte) ntype;
        registerSlot(n);
        atanTable[n] = Integer.MAX_VALUE;
        if (getMode() == 4
                && (ntype == 40 || ntype == 41)) {
            bulletDelay = n;
        }
        if (!placeEntity(n, x, y, width, height)) {
            return -1;
        }
        // Kinds above 39 get active state 2, all others 1.
        if (ntype > 39) {
            active[n] = 2;
        } else {
            active[n] = 1;
        }
        return n;
    }

    /**
     * Spawns a unit into group buildingRef and raises that group's unit count, which removeEntity
     * lowers again.
     */
    public static final int spawnMobile(int type, int x, int y, byte buildingRef) {
        if (activeUnits == 30) {
            return -1;
        }
        int u = findFreeSlot(60);
        int i = u - 60;
        buildingFlag[i] = (byte) (nextRandom(9, type - 0, 1));
        buildingLastHit[i] = -1;
        animFrame3[i] = 0;
        buildingUnit[i] = buildingRef;
        atanTable[u] = Integer.MAX_VALUE;
        buildingLevel[buildingRef]++;
        // This runs while the slot's kind is still -1, so the kind-10 guard in setOrder does not
        // block the mode-0 order.
        setOrder(i, (byte) 0, -1, true);
        activeUnits++;
        unitKinds[u] = (byte) type;
        registerSlot(u);
        // Kind 0 becomes the selected unit and kind 10 the base unit. The base unit gets order 2
        // toward the selected unit.
        switch (type) {
            case 0:
                allowRally = false;
                selectedUnit = u;
                buildingLastHit[i] = getPosB() + 5000;
                break;
            case 10:
                baseIndex = u;
                setOrder(i, (byte) 2, selectedUnit, true);
                break;
        }
        int o = toFixed(nextRandom(9, type - 0, 0));
        int size = scaleByRatio(o, tileSize);
        if (!placeEntity(u, x, y, size, size)) {
            return -1;
        }
        if (type == 0 && autoPlay) {
            updateCamera(true);
            return u;
        }
        if (type == 10) {
            buildingType[i] = (byte) dominantMask(cursorX - leftEdge[u],
                    cursorY - pathY[u]);
            return u;
        }
        buildingType[i] = 4;
        return u;
    }

    /**
     * Returns the first free slot at or above offset, or -1.
     */
    public static final int findFreeSlot(int offset) {
        for (int i = offset; i < 125; i++) {
            if (unitKinds[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    public static final int spawnEffect(int ntype, int radius, int x, int y, int targetX, int targetY, int g, int h, int j) {
        if (effectCount == 35) {
            return -1;
        }
        int size = scaleByRatio(radius, tileSize);
        int n = findFreeSlot(90);
        int i = n - 90;
        itemIndex[i] = g;
        buildTimer[i] = h;
        damageB[i] = j;
        itemTimes[i] = getPosA();
        atanTable[n] = Integer.MAX_VALUE;
        effectCount++;
        unitKinds[n] = (byte) ntype;
        registerSlot(n);
        // Kinds 49 and 50 are left out of activeBuildings here and in removeEntity, which keeps
        // the count balanced.
        if (ntype < 49 || ntype > 50) {
            activeBuildings++;
        }
        if (!placeEntity(n, x, y, size, size)) {
            return -1;
        }
        setAttackTarget(i, targetX, targetY);
        return n;
    }

    public static final void setAttackTarget(int s, int x, int y) {
        attackX[s] = x;
        attackY[s] = y;
        if (x == -1 || y == -1) {
            attackRadius[s] = -1;
            return;
        }
        // dx goes in the high word. dy is masked so a negative value does not fill the high word
        // with sign bits.
        int angle = angleFromPacked(((long) (x - unitX[s + 90]) << 32)
                | ((y - unitY[s + 90]) & 0xffffffffL));
        // A -1 coordinate means no target, and the radius is then -1 too.
        attackRadius[s] = angle + 45;
    }

    public static final boolean placeEntity(int n, int x, int y, int width, int height) {
        // x and y are the right and bottom edges, and the box runs back by width and height.
        if (x < 0 || x - width > levelIndex || y < 0 || y - width > mapHeight) {
            removeEntity(n);
            return false;
        }
        unitX[n] = x;
        unitY[n] = y;
        leftEdge[n] = x - width;
        pathY[n] = y - height;
        widths[n] = width;
        heights[n] = height;
        return true;
    }

    /**
     * Appends n at the first free place in the draw list. Nothing is added when the list is full.
     */
    private static final void registerSlot(int n) {
        for (int i = 0; i < 125; i++) {
            if (drawOrder[i] == -1) {
                drawOrder[i] = n;
                return;
            }
        }
    }

    // Moves entities that lie behind the current one ahead of it in the draw list
    public static final void sortDrawOrder() {
        for (int i = 0; i < 125; i++) {
            if (drawOrder[i] == -1) {
                continue;
            }
            int s = drawOrder[i];
            int sx = unitX[s];
            int sy = unitY[s];
            int dist = scaleByRatio(sx - (widths[s] >> 1), sy - (heights[s] >> 1));
            // k marks the hole. Each entry found behind s moves into it, and s finally takes the
            // last hole.
            int k = i;
            for (int c = i + 1; c < 125 && drawOrder[c] != -1; c++) {
                int dcc = drawOrder[c];
                if (leftEdge[dcc] < sx
                        && pathY[dcc] < sy
                        && (leftEdge[s] > unitX[dcc]
                        || pathY[s] > unitY[dcc]
                        || dist > scaleByRatio(unitX[dcc] - (widths[dcc] >> 1),
                        unitY[dcc] - (heights[dcc] >> 1)))) {
                    drawOrder[k] = dcc;
                    k = c;
                }
            }
            drawOrder[k] = s;
        }
    }

    /**
     * Frees slot n and updates the counters and references of its slot range. unitKinds is cleared
     * only after these checks, because they read it.
     */
    public static final void removeEntity(int n) {
        if (n < 60) {
            animFrame--;
            if (unitKinds[n] == 14 
                    && n == elapsed) {
                elapsed = -1;
            } else if (n == altTarget) {
                altTarget = -1;
            }
        } else if (n < 90) {
            if (n == selectedUnit) {
                selectedUnit = -1;
            }
            if (n == baseIndex) {
                baseIndex = -1;
            }
            activeUnits--;
            int delta = n - 60;
            // This is checked before the decrement below, so level 1 means the unit is its group's
            // last.
            if (tutorialStep == 1 
                    && buildingUnit[delta] > 0 
                    && buildingKind[buildingUnit[delta]] == 9 
                    && buildingLevel[buildingUnit[delta]] == 1) {
                showGameOver();
            }
            if (buildingUnit[delta] != -1) {
                buildingLevel[buildingUnit[delta]]--;
            }
        } else {
            int i;
            byte bnew;
            if ((bnew = unitKinds[n]) < 49 || bnew > 50) {
                activeBuildings--;
            }
            if (n == gridDepth) {
                gridDepth = -1;
                clearLabels();
            }
            int b = n - 90;
            if (bnew == 67) {
                if ((i = itemIndex[b]) != -1 
                        && unitKinds[i] != -1) {
                    setOrder(i, (byte) 0, -1, false);
                }
            } else if (bnew == 68) {
                if ((i = itemIndex[b]) != -1 
                        && unitKinds[i] != -1) {
                    animFrame3[i] = 0;
                    if (buildingMode[i] == 1) {
                        setOrder(i, (byte) 0, -1, false);
                    }
                }
            } else if (bnew >= 62 && bnew <= 66
                    && damageB[b] == 0) {
                if (comboCount >= 4) {
                    enemySpeed = comboCount;
                    updateCountLabel();
                }
                comboCount = 0;
            } else if (currentStage == 9 && bnew == 50) {
                drawLevelSlot((difficulty == 1) ? 75 : 50, n);
            }
            if (activeEffect == n) {
                activeEffect = -1;
            }
            effectCount--;
        }
        unitKinds[n] = -1;
        // Close the gap left in the draw list
        boolean b = false;
        for (int i = 0; i < 124; i++) {
            if (drawOrder[i] == n) {
                b = true;
            }
            if (b) {
                drawOrder[i] = drawOrder[i + 1];
            }
            if (drawOrder[i] == -1) {
                break;
            }
        }
        // The shift loop stops at index 123, so the last cell is cleared here.
        drawOrder[124] = -1;
    }

    /**
     * n is an effect slot. It is tested against the statics and units at its current box and at a
     * box moved back by half its last step.
     */
    public static final boolean isCollidingWithAny(int n) {
        int x = leftEdge[n];
        int y = pathY[n];
        int i = unitX[n];
        int j = unitY[n];
        int k = x - (lastDx[n] >> 1);
        int l = y - (lastDy[n] >> 1);
        int i1 = k - widths[n];
        int j1 = l - heights[n];
        for (int m = 0; m < 30 + 60; m++) {
            if (unitKinds[m] == -1
                    || m == n
                    || (m >= 60
                    && itemIndex[n - 90] == m - 60)) {
                continue;
            }
            // Skip m when it overlaps neither box.
            if ((i < leftEdge[m]
                    || unitX[m] < x
                    || j < pathY[m]
                    || unitY[m] < y)
                    && (i1 < leftEdge[m]
                    || unitX[m] < k
                    || j1 < pathY[m]
                    || unitY[m] < l)) {
                continue;
            }
            if (m < 60) {
                if (tryAttack(n, m)) {
                    return true;
                }
                continue;
            }
            if (tryAbility(n, m)) {
                return true;
            }
        }
        return false;
    }

    public static final int getSpriteId(int n) {
        int i;
        if (n >= 60 * 1 + 30 || n < 60) {
            return 0;
        }
        // Each frame row holds 13 facings: facing 4 on frame 2 gives sprite 30. Statics and
        // effects always use 0.
        return buildingType[i = n - 60] + animFrame3[i] * 13;
    }

    /**
     * Returns false only when the selected unit sits exactly on its group's point. It returns true
     * otherwise, and also when no unit is selected.
     */
    public static final boolean isSelectedAtHome() {
        if (selectedUnit == -1) {
            return true;
        }
        byte b = (byte) (buildingUnit[selectedUnit - 60]);
        if (unitX[selectedUnit] == attackTimer[b]
                && unitY[selectedUnit] == buildingY[b]) {
            return false;
        }
        return true;
    }

    public static final void setUnitState(int i, byte newState, int q, boolean override) {
        // Group kind 5 is locked for 3000 time units after it starts. Kind 10 changes only when
        // override is set.
        if ((buildingKind[i] == 5 && getPosB() < buildingStart[i] + 3000)
                || (buildingKind[i] == 10 && !override)) {
            return;
        }
        buildingKind[i] = newState;
        buildingStart[i] = getPosB();
        // State 7 moves the point to the faction's base tile and gives order 4 to units in modes
        // 0, 5 and 11.
        if (newState == 7) {
            locateTile(buildingFaction[i]);
            attackTimer[i] = baseX;
            buildingY[i] = baseY;
            for (int j = 0; j < 30; j++) {
                if (buildingUnit[j] != i) {
                    continue;
                }
                if (buildingMode[j] == 0
                        || buildingMode[j] == 11
                        || buildingMode[j] == 5) {
                    setOrder(j, (byte) 4, -1, false);
                }
            }
        }
        // The point goes to the nearest target of q. The cursor is used instead when there is none
        // or when that target is the selected unit.
        if (newState == 10) {
            int f = -1;
            if (q != -1) {
                f = nearestTarget(q);
            }
            if (f != -1
                    && f != selectedUnit) {
                attackTimer[i] = leftEdge[f];
                buildingY[i] = pathY[f];
            } else {
                attackTimer[i] = cursorX;
                buildingY[i] = cursorY;
            }
        }
        if (newState <= 4) {
            for (int j = 0; j < 30; j++) {
                if (buildingUnit[j] == i) {
                    animFrame3[j] = 0;
                }
            }
        }
    }

    public static final void setOrder(int i, byte newMode, int q, boolean Override) {
        if (i == -1) {
            return;
        }
        // Kind-10 units never take mode 0.
        if (unitKinds[i + 60] 
                == 10 && newMode == 0) {
            return;
        }
        // Modes 9 and 12 are replaced only when Override is set.
        if (!Override) {
            if (buildingMode[i] == 9
                    || buildingMode[i] == 12) {
                return;
            }
        }
        buildingBirth[i] = getPosB();
        buildingMode[i] = newMode;
        buildingTarget[i] = q;
    }

    /**
     * Picks the closest unit by summed x and y distance to its centre (dx 3 and dy 4 give 7). The
     * selected unit and units with atanTable below MAX_VALUE are skipped.
     */
    public static final int findNearestUnit(int x, int y, int threshold) {
        int minDist = Integer.MAX_VALUE;
        int n = -1;
        for (int i = 60; i < 30 + 60; i++) {
            if (unitKinds[i] == -1
                    || i == selectedUnit
                    || atanTable[i] < Integer.MAX_VALUE) {
                continue;
            }
            int dist;
            int dx;
            dx = x - (unitX[i] - (widths[i] >> 1));
            dx = (dx < 0) ? -dx : dx;
            int dy;
            dy = y - (unitY[i] - (heights[i] >> 1));
            dy = (dy < 0) ? -dy : dy;
            if ((dist = dx + dy) >= minDist) {
                continue;
            }
            minDist = dist;
            n = i;
        }
        // A threshold of -1 means no distance limit.
        if (threshold != -1) {
            if (minDist > threshold) {
                n = -1;
            }
        }
        return n;
    }
}

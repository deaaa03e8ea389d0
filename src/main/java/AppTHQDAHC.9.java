import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQDAHC extends MIDlet implements PlayerListener, Runnable {
    public static int audioMask;
    private static int screenMode = 2;
    public static final String[] texts = new String[239];
    public static int screenWidth;
    public static int screenHeight;
    public static int frameCounter;
    private static long lastTick;
    private static byte[] resourceData;
    private static boolean initialized;
    private static byte[][] levelData;
    private static short[][] mapTiles;
    private static int loadStep;
    private static boolean paused;
    public static byte difficulty;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int tileSize;
    public static final int maxUnits;
    public static final int defaultSpeed;
    public static byte[] unitKinds;
    public static int[] leftEdge;
    public static int[] pathY;
    public static int[] unitX;
    public static int[] unitY;
    public static int[] widths;
    public static int[] heights;
    public static int[] attackTimer;
    public static byte[] active;
    public static int selectedUnit;
    public static byte[] helpBytes;
    public static byte[] buildingMode;
    public static int[] unitFrames;
    public static byte[] buildingFlag;
    public static int[] buildingLastHit;
    public static int[] unitStates;
    public static int[] buildingLevel;
    public static byte[] buildingKind;
    public static int[] buildingStart;
    public static int[] buildTimer;
    public static int[] damageB;
    public static int[] itemIndex;
    public static int enemyCount;
    public static int levelIndex;
    public static int fadeTimer;
    public static int altTarget;
    public static int bossFrames;
    public static int baseIndex;
    public static boolean canBuild;
    public static int baseX;
    public static int baseY;
    private static int recordIndex;
    public static final int hitRadius;
    public static int frameBudget;
    public static int idleDuration;
    public static int actionType;
    public static int actionLevel;
    public static int alertTimer;
    public static int hintCount;
    public static boolean gameWon;
    public static boolean allowRally;
    public static int elapsedFrames;
    public static int comboCount;
    public static int bestIndex;
    public static int bestMoves;
    public static int bulletLimit;
    public static int bulletSpeed;
    public static int bulletDelay;
    public static int bonusScore;
    public static boolean lastFlag;
    public static int buildState;
    private static final int commandCode;
    public static byte baseLevel;
    public static int elapsed;
    public static final int maxRange;
    public static boolean autoPlay;
    public static int sequenceStep;
    public static boolean forceRedraw;
    public static int tutorialStep;
    public static int activeUnits2;
    public static int bonusRound;
    public static int elapsed2;
    public static int maxCombo;
    public static Cursor activeCursor;
    public static int statusCode;
    public static int score;
    public static int highScore;
    public static int levelTime;
    public static int levelKills;
    public static int bonusTime;
    public static int shotsFired;
    public static int shotsHit;
    public static int totalKills;
    public static String statusMessage;
    public static int totalScore;

    /**
     * Counts down the pending strike; when it runs out, kills the matching units
     * close to its target tile.
     */
    public static final void updateTurn() {
        if (frameBudget > 0) {
            frameBudget--;
        }
        // bestMoves is the pending target tile, and -1 means no strike is pending. bulletLimit
        // counts down by the time that has passed and is held at 0.
        if (bestMoves != -1) {
            bulletLimit -= getPosB() - fadeTimer;
            bulletLimit = max(0, bulletLimit);
            if (bulletLimit == 0) {
                locateTile(bestMoves);
                int iObjectXPos_fixed = baseX + toFixed(12);
                int iObjectYPos_fixed = baseY + toFixed(12);
                for (int i = 0; i < 30; i++) {
                    int i7;
                    // Kind -1 marks an empty slot, and kind 0 is never struck.
                    if (((i7 = unitKinds[60 + i]) != -1) && (i7 != 0)) {
                        int i8 = iObjectXPos_fixed - (unitX[60 + i] - (widths[60 + i] >> 1));
                        int i9 = iObjectYPos_fixed - (unitY[60 + i] - (heights[60 + i] >> 1));
                        // A bulletSpeed of -1 strikes every kind; otherwise only that kind is
                        // struck. The area is a square of hitRadius around the tile centre.
                        if ((bulletSpeed == -1) || (bulletSpeed == i7)) {
                            if (((i8 < 0 ? -i8 : i8) <= hitRadius) && ((i9 < 0 ? -i9 : i9) <= hitRadius)) {
                                killUnit(60 + i);
                            }
                        }
                    }
                }
                // Both are cleared so that each strike fires only once.
                bestMoves = -1;
                bulletSpeed = -1;
            }
        }
    }

    /**
     * i is the target tile, i3 the delay and i4 the kind filter, where -1 means any kind.
     */
    public static final void setTarget(int i, int i3, int i4) {
        bestMoves = i;
        bulletLimit = i3;
        bulletSpeed = i4;
        fillRandomBuffer();
    }

    /**
     * Puts a popup effect on the unit and destroys it.
     * @param index the index
     */
    public static final void killUnit(int index) {
        int i_min;
        // Integer.MAX_VALUE in attackTimer marks a live unit. Units that are dying or already
        // finished carry a real countdown and are skipped, so nobody is scored twice.
        if (attackTimer[index] == Integer.MAX_VALUE) {
            if ((i_min = spawnEffect(56, 1, unitX[index], unitY[index], -1, -1, -1, -1, -1)) != -1) {
                attackTimer[i_min] = 1600;
            }
            if (tutorialStep == 1) {
                if (((helpBytes[index - 60] > 0) && (buildingKind[helpBytes[index - 60]] == 9)) && (buildingLevel[helpBytes[index - 60]] == 1)) {
                    tutorialStep = 0;
                }
            }
            // Dropping the hit count to 1 and clearing the hit cooldown lets the single hit in
            // destroyUnit finish the unit. Kind 10 is the exception, because it takes its count
            // from buildState.
            if (buildingFlag[index - 60] > 1) {
                buildingFlag[index - 60] = 1;
            }
            buildingLastHit[index - 60] = 0;
            destroyUnit(index, 3, false);
            activeUnits2--;
        }
    }

    public static final void performAttack() {
        frameBudget = idleDuration;
        bonusRound++;
        int i_min2 = 0;
        int i_min3 = unitX[selectedUnit] - (widths[selectedUnit] >> 1);
        int i_min4 = unitY[selectedUnit] - (heights[selectedUnit] >> 1);
        int i_min5 = computeAimAngle();
        long pack = 0;
        int iObjectXPos_fixed = 0;
        int iObjectXPos_fixed2 = 0;
        switch (actionType) {
            case 0:
                pack = packVector(i_min5, maxRange);
                fireProjectile(i_min3, i_min4, i_min3 + ((int) (pack >> 32)), i_min4 + ((int) pack), 30 * actionLevel, true);
                break;
            case 1:
            case 4:
                int i5 = 30 * actionLevel;
                pack = packVector(i_min5, maxRange);
                iObjectXPos_fixed2 = i_min3 + ((int) (pack >> 32));
                iObjectXPos_fixed = i_min4 + ((int) pack);
                spawnEffect(62 + actionType, toFixed(getStat(11, actionType, 2)), i_min3, i_min4, iObjectXPos_fixed2, iObjectXPos_fixed, selectedUnit - 60, i5, 0);
                int i_min6 = 0;
                computeTile(i_min3, i_min4);
                // computeTile writes its result into the static camera fields. The first result is
                // copied into these locals before the second call overwrites it.
                int cameraTargetX = AppTHQDAHC.cameraTargetX;
                int cameraTargetY = AppTHQDAHC.cameraTargetY;
                computeTile(iObjectXPos_fixed2, iObjectXPos_fixed);
                Effects.addTrail(cameraTargetX, cameraTargetY, AppTHQDAHC.cameraTargetX, AppTHQDAHC.cameraTargetY, 100);
                break;
            case 2:
                pack = packVector(i_min5, maxRange);
                int i6 = i_min3 + ((int) (pack >> 32));
                int i7 = i_min4 + ((int) pack);
                int i2;
                if ((i2 = spawnEffect(62 + actionType, toFixed(getStat(11, actionType, 2)), i_min3, i_min4, i6, i7, selectedUnit - 60, 30 * actionLevel, 0)) != -1) {
                    attackTimer[i2] = 2660;
                    break;
                }
                break;
            default:
                break;
        }
        triggerNearbyAlerts(selectedUnit);
    }

    /**
     * @return true, if the attack cooldown has run out
     */
    public static final boolean isIdle() {
        // While no action is selected, idleDuration is -1. That value is copied into frameBudget,
        // and updateTurn only counts down from above 0, so this stays false until an action is
        // chosen.
        if (frameBudget == 0) {
            return true;
        }
        return false;
    }

    public static final void setSelection(int i, int i3) {
        actionType = i;
        actionLevel = i3;
        if (actionType != -1) {
            // The cooldown is stat column 1 minus 1. For example, 5 gives 4.
            idleDuration = (getStat(11, actionType, 1) + 2) - 3;
        } else {
            idleDuration = -1;
        }
        if (autoPlay) {
            Effects.refresh();
        }
    }

    public static final boolean tryAttack(int i, int i3) {
        byte b;
        if (((active[i3] != 0) && ((b = unitKinds[i]) != 14)) && ((unitKinds[i3] < 11) || (unitKinds[i3] > 13))) {
            if (b == 68) {
                if ((altTarget != -1) && (altTarget == i3)) {
                    setOrder(itemIndex[i - 90], (byte) 2, altTarget, false);
                }
                removeEntity(i);
                return true;
            }
            int i4 = b - 62;
            int statOfUnit = getStat(11, i4, 0);
            int i5 = buildTimer[i - 90];
            // A weapon type below 5 collects a pickup (kind 14). Bit 4 of the stat decides whether
            // the projectile is used up.
            if ((unitKinds[i3] == 14) && (i4 < 5)) {
                executeCommand();
                computeTile(leftEdge[i3], pathY[i3]);
                Effects.showPickup(cameraTargetX, cameraTargetY, baseLevel);
                removeEntity(i3);
                if ((statOfUnit & 4) == 4) {
                    removeEntity(i);
                    return true;
                }
                return false;
            }
            // Weapon types below 5 pass through the boss target. Higher types damage it and are
            // consumed.
            if (i3 == altTarget) {
                if (i4 < 5) {
                    return false;
                }
                destroyTile(i3);
                removeEntity(i);
                return true;
            }
            if (i4 == 2) {
                // The radius factor is power times 2 divided by 30, rounded down. For example, 45
                // gives 3, which becomes a radius of toFixed(72) in damageArea.
                explodeAt((buildTimer[i - 90] * 2) / 30, unitX[i], unitY[i]);
                removeEntity(i);
                return true;
            }
            if (i4 == 0) {
                if (i5 >= 50) {
                    destroyTile(i3);
                }
            }
            // When the power check above has already cleared the tile, neither the flag bits nor
            // projectile removal apply.
            if (active[i3] != 0) {
                if ((statOfUnit & 1) == 1) {
                    destroyTile(i3);
                }
                if ((statOfUnit & 4) == 4) {
                    removeEntity(i);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public static final boolean tryAbility(int i, int i3) {
        int i4;
        if ((i4 = unitKinds[i]) == 68) {
            int i5 = itemIndex[i - 90];
            if (i3 == selectedUnit) {
                setOrder(i5, (byte) 2, i3, false);
            }
            removeEntity(i);
            return true;
        }
        boolean z = false;
        if (attackTimer[i3] == Integer.MAX_VALUE) {
            int i6;
            // Each projectile of type below 5 is counted once. Its damageB is set to -1 so later
            // hits do not count again.
            if (((i6 = i4 - 62) < 5) && (damageB[i - 90] == 0)) {
                elapsed2++;
                damageB[i - 90] = -1;
            }
            int i7 = getStat(11, i6, 0);
            if (i6 == 0) {
                z = true;
            } else if (i6 == 2) {
                explodeAt((buildTimer[i - 90] * 2) / 30, unitX[i], unitY[i]);
            } else if (i6 == 4) {
                setOrder(i3 - 60, (byte) 9, -1, true);
            } else if (i6 == 5) {
                // Type 5 ignores units of kind 6 and up and keeps flying.
                if (unitKinds[i3] >= 6) {
                    return false;
                }
            }
            if ((i7 & 2) == 2) {
                attackUnit(i3, i, true);
            }
            if ((i7 & 8) == 8) {
                z = true;
            }
        }
        if (z) {
            removeEntity(i);
        }
        return z;
    }

    /**
     * Fires a missile from unit {@code i + 60} towards the target, aimed along the
     * negated angle of their offset.
     */
    public static final boolean launchMissile(int i, int i3) {
        if (i3 != -1) {
            int i4 = unitX[60 + i];
            int i5 = unitY[60 + i];
            // The x offset goes in the high 32 bits and the y offset in the low 32 bits, the same
            // layout packVector returns. The mask stops a negative y from sign-extending over the
            // x half.
            long delta = (long) (leftEdge[i3] - leftEdge[60 + i]) << 32 | ((pathY[i3] - pathY[60 + i]) & 0xFFFFFFFFL);
            long j = 0;
            long pack = packVector(-angleFromPacked(delta), maxRange);
            long j3 = 0;
            if (spawnEffect(68, toFixed(3), leftEdge[60 + i], pathY[60 + i], i4 + ((int) (pack >> 32)), i5 + ((int) pack), i, i3, -1) != -1) {
                setOrder(i, (byte) 1, -1, false);
            }
        }
        // The result is always false.
        return false;
    }

    /**
     * Resizes a projectile sprite from its flight time and its screen distance
     * to the selected unit.
     *
     * @param index the index
     */
    public static final void highlightRange(int index) {
        // Only projectile kinds 62, 63 and 66 are resized.
        if (((unitKinds[index] == 63) || (unitKinds[index] == 66)) || (unitKinds[index] == 62)) {
            if (selectedUnit != -1) {
                computeTile(unitX[selectedUnit], unitY[selectedUnit]);
                int i = cameraTargetX;
                int i2 = cameraTargetY;
                computeTile(unitX[index], unitY[index]);
                int i3 = cameraTargetX;
                int i4 = cameraTargetY;
                int i5 = getUnitFrame(buildTimer[index - 90]);
                int i6 = i3 - i;
                int i7 = i4 - i2;
                int spread = fixedDiv(i5, isqrt(i6 * i6 + i7 * i7));
                // The size is at least 7 before scaling. The position shifts by half the size
                // change, so the sprite stays centred.
                int i8 = scaleBy(toFixed(max((spread < 0 ? -spread : spread) + 6, 7)), tileSize);
                placeEntity(index, unitX[index] + ((i8 - widths[index]) / 2), unitY[index] + ((i8 - heights[index]) / 2), i8, i8);
            }
        }
    }

    public static final int getUnitFrame(int i) {
        // The result is never below 5. For example, 40 gives 8 and 10 gives 5.
        return max(i / 5, 5);
    }

    /**
     * @param i the unit type, or -1
     * @return the score, scaled by the current combo
     */
    public static final int getCost(int i) {
        int i2 = 50;
        if (i != -1) {
            i2 = getStat(11, i, 3);
        }
        // The multiplier comes from row min(comboCount, 10), divided by 10. For example, base 50
        // with a multiplier of 15 gives 75.
        return (i2 * getStat(10, min(comboCount, 10), 0)) / 10;
    }

    public static final void explodeAt(int i, int i2, int i3) {
        int i4;
        if ((i4 = spawnEffect(51, 4, i2, i3, -1, -1, -1, i, -1)) != -1) {
            attackTimer[i4] = 5000;
            damageArea(i, i2, i3, false);
            triggerNearbyAlerts(i4);
        }
    }

    public static final void damageArea(int i, int i2, int i3, boolean z) {
        // For example, i = 3 gives a radius of toFixed(72). The selected unit and empty slots are
        // never damaged here.
        int fixed_radius = toFixed(24 * i);
        for (int i6 = 0; i6 < 90; i6++) {
            if (((unitKinds[i6] != -1) && (i6 != selectedUnit)) && isWithinRange(i2 - (unitX[i6] - (widths[i6] >> 1)), i3 - (unitY[i6] - (heights[i6] >> 1)), fixed_radius)) {
                // Slots below 60 are tiles. Slots 60 to 89 are units.
                if (i6 < 60) {
                    destroyTile(i6);
                } else {
                    // With z set, a unit with more than one hit left drops to one, so this blast
                    // finishes it.
                    if (z && (buildingFlag[i6 - 60] > 1)) {
                        buildingFlag[i6 - 60] = 1;
                    }
                    attackUnit(i6, -1, true);
                }
            }
        }
    }

    /**
     * Costs the player a life and starts the retreat sequence.
     */
    public static final void startRetreat() {
        // This runs once per death. allowRally stops it from repeating until it is cleared, and
        // nothing happens during an effect or after a win.
        if ((!allowRally && !Effects.active) && !gameWon) {
            alertTimer--;
            hintCount++;
            int i_min = spawnEffect(71, 0, unitX[selectedUnit], unitY[selectedUnit], -1, -1, selectedUnit, 0, -1);
            if (i_min != -1) {
                attackTimer[i_min] = 3000;
            }
            allowRally = true;
            elapsedFrames = getPosA();
            activeCursor.reset();
        }
    }

    public static final void destroyTile(int i) {
        // Kinds 46 and up, inactive tiles and pickups are left alone. The alert below still fires.
        if ((!(unitKinds[i] >= 46) && (active[i] != 0)) && (unitKinds[i] != 14)) {
            int x_min = leftEdge[i];
            int y_min = pathY[i];
            int x_min2 = unitX[i];
            int y_min2 = unitY[i];
            // The effect sits midway between the tile's two corners.
            computeTile(x_min - ((x_min - x_min2) / 2), y_min - ((y_min - y_min2) / 2));
            if (unitKinds[i] != 16) {
                Effects.addRubble(cameraTargetX, cameraTargetY, 30000);
            }
            if (i == altTarget) {
                bossFrames--;
                if (bossFrames == 0) {
                    // Boss tiles take bossFrames hits. At this point bossFrames has already
                    // reached 0, so the recursive call drops it to -1 and does not recurse again.
                    // It runs the rubble, special and reward steps once more before the tile goes
                    // inactive.
                    destroyTile(i);
                    explodeAt(2, unitX[i], unitY[i]);
                    showGameOver();
                    active[i] = 0;
                }
            } else if (unitKinds[i] != 14) {
                active[i] = 0;
            }
            // Kinds 40 and 41 start the special only in mode 15.
            if ((getMode() == 15) && ((unitKinds[i] == 40) || (unitKinds[i] == 41))) {
                activateSpecial();
                Effects.showSpecial(cameraTargetX, cameraTargetY);
            }
            if ((unitKinds[i] >= 40) && (unitKinds[i] <= 44)) {
                explodeAt(3, unitX[i], unitY[i]);
            }
            // Payout happens before bulletDelay is cleared, because showRewardPopups reads this
            // tile's position through bulletDelay.
            if (i == bulletDelay) {
                showRewardPopups();
                bulletDelay = -1;
            }
        }
        triggerNearbyAlerts(i);
    }

    public static final void activateSpecial() {
        lastFlag = true;
        for (int i = 0; i < 30; i++) {
            int i3;
            // Every kind 8 unit becomes kind 9 and is resized to the stat for kind 9.
            if (((i3 = unitKinds[i + 60]) != -1) && (i3 == 8)) {
                unitKinds[i + 60] = 9;
                int stat = getStat(9, 0, 0);
                placeEntity(i + 60, unitX[i + 60], unitY[i + 60], stat, stat);
            }
        }
        beginSequence();
        queueSequence(173, 0);
        queueSequence(174, 2);
        queueSequence(175, 0);
    }

    public static final void reduceHealth(int i) {
        int i3 = selectedUnit - 60;
        // The hit is ignored while buildingLastHit lies in the future, which gives an invulnerable
        // window. A value of -1 means there is no window.
        if ((buildingLastHit[i3] == -1) || (buildingLastHit[i3] < getPosB())) {
            buildingFlag[i3] -= i;
            buildingFlag[i3] = (byte) max(0, buildingFlag[i3]);
            if (buildingFlag[i3] == 0) {
                startRetreat();
            }
        }
    }

    /**
     * @param i the unit hit
     * @param i2 the attacking entity, or -1
     * @param z whether a death effect is shown
     */
    public static final void attackUnit(int i, int i2, boolean z) {
        if (i == selectedUnit) {
            // When the player is the one hit, i2 must be a real index. The player's own
            // projectiles (kinds 62 to 66) do no harm.
            if ((unitKinds[i2] <= 66) && (unitKinds[i2] >= 62)) {
                return;
            }
            reduceHealth(4);
        } else if (attackTimer[i] == Integer.MAX_VALUE) {
            destroyUnit(i, i2 == -1 ? -1 : unitKinds[i2] - 62, z);
        }
    }

    /**
     * Takes one hit off a unit; when none are left the unit is scored and removed.
     *
     * @param i the index
     * @param i4 the weapon type, or -1
     * @param z whether a death effect is shown
     */
    public static final void destroyUnit(int i, int i4, boolean z) {
        int i5 = i - 60;
        // The hit lands only after the unit's cooldown has run out. Kind 10 takes its count from
        // the shared buildState and then gets 5000 of cover. Kind 7 gets 3000.
        if (buildingLastHit[i5] <= getPosB()) {
            buildingFlag[i5]--;
            if (unitKinds[i] == 10) {
                buildState--;
                buildingFlag[i5] = (byte) buildState;
                buildingLastHit[i5] = getPosB() + 5000;
            } else if (unitKinds[i] == 7) {
                buildingLastHit[i5] = getPosB() + 3000;
            }
            if (buildingFlag[i5] <= 0) {
                byte b = helpBytes[i5];
                // Helpers of kind 4 or 5 above level 1 react to the death of their unit.
                if ((buildingLevel[b] > 1) && ((buildingKind[b] == 5) || (buildingKind[b] == 4))) {
                    setUnitState(b, (byte) 2, i - 60, false);
                }
                updateCombo();
                triggerNearbyAlerts(i);
                showDamagePopup(getCost(i4), i);
                if (i == baseIndex) {
                    explodeAt(2, unitX[i] - (widths[i] >> 1), unitY[i] - (heights[i] >> 1));
                    ScriptPlayer.allocate[0] = ScriptPlayer.scriptLength - 18;
                }
                if (z) {
                    int i_min3;
                    if ((i_min3 = spawnEffect(47, getStat(9, unitKinds[i], 0), unitX[i], unitY[i], -1, -1, -1, unitKinds[i], -1)) != -1) {
                        attackTimer[i_min3] = 500;
                    }
                    // Setting a real countdown clears the live marker, so the dying unit cannot be
                    // hit again while its effect plays.
                    attackTimer[i] = 250;
                } else {
                    removeEntity(i);
                    return;
                }
            } else {
                computeTile(unitX[i], unitY[i]);
                int i3 = 0;
                // A unit that survives sheds debris to both sides.
                Effects.emitDebris(cameraTargetX + 6, cameraTargetY - 36, 120 + randomBelow(40), 10);
                Effects.emitDebris(cameraTargetX - 6, cameraTargetY - 36, -120 + randomBelow(40), 10);
            }
        }
    }

    /**
     * Kills less than 2000 ms apart keep the combo going.
     */
    private static final void updateCombo() {
        int i;
        // Kills at 1000, 2500 and 4000 give a combo of 3. A further kill at 6500 resets it to 1.
        if ((i = getPosA()) > (bestIndex + 2000)) {
            comboCount = 1;
        } else {
            comboCount++;
            if (comboCount >= 4) {
                updateMenuItem(2);
            }
        }
        if (comboCount > maxCombo) {
            maxCombo = comboCount;
        }
        bestIndex = i;
    }

    public static final void showDamagePopup(int i2, int i) {
        showFloatingValue(i2, unitX[i], unitY[i]);
    }

    public static final void showFloatingValue(int i2, int i, int i3) {
        if (difficulty == 1) {
            // Worth 1.5 times the value, rounded down. For example, 75 becomes 112.
            i2 = ((i2 * 3) / 2);
        }
        int i4;
        if ((i4 = spawnEffect(49, 1, i, i3, -1, -1, -1, i2, -1)) != -1) {
            attackTimer[i4] = 1000;
        } else {
            // If no effect slot is free, startMove is used instead.
            startMove(i2, i, i3);
        }
    }

    /**
     * Alerts the units near the given entity that are able to react.
     * @param index the index
     */
    public static final void triggerNearbyAlerts(int index) {
        if (index != -1) {
            for (int i3 = 60; i3 < 90; i3++) {
                if ((unitKinds[i3] != -1) && (unitKinds[i3] < 6)) {
                    // Only two cases go on: kind 4 helpers, and kind 5 helpers more than 3000
                    // after buildingStart. In both cases buildingMode must be 0.
                    if ((((buildingKind[helpBytes[i3 - 60]] != 5) || (getPosB() <= (buildingStart[i3 - 60] + 3000))) && (buildingKind[helpBytes[i3 - 60]] != 4)) || (buildingMode[i3 - 60] != 0)) {
                        continue;
                    }
                    if ((buildingLevel[helpBytes[i3 - 60]] > 1) && (isWithinRange(unitX[index] - unitX[i3], unitY[index] - unitY[i3], 139264))) {
                        setOrder(i3 - 60, (byte) 4, -1, false);
                    }
                }
            }
        }
    }

    public static final void focusSelection() {
        if (selectedUnit != -1) {
            computeTile(leftEdge[selectedUnit], pathY[selectedUnit]);
            Effects.addMarker(cameraTargetX, cameraTargetY);
            int i;
            if ((i = spawnEffect(53, 1, leftEdge[selectedUnit], pathY[selectedUnit], -1, -1, -1, -1, -1)) != -1) {
                attackTimer[i] = 3000;
            }
        }
    }

    public static final void expireUnits() {
        for (int i = 0; i < 30; i++) {
            int i3;
            if ((i3 = unitKinds[i + 60]) != -1) {
                // Kind 0 is left alone, kind 2 gets order 4 and every other kind gets order 9.
                switch (i3) {
                    case 0: {
                        break;
                    }
                    case 2: {
                        setOrder(i, (byte) 4, -1, true);
                        break;
                    }
                    default: {
                        setOrder(i, (byte) 9, -1, true);
                        break;
                    }
                }
            }
        }
    }

    public static final void triggerEvent(int i, int i2) {
        Effects.flash();
        int i_min = spawnEffect(59, 1, i, i2, -1, -1, -1, -1, -1);
        if (i_min != -1) {
            attackTimer[i_min] = 3000;
        }
    }

    /**
     * Moves a probe projectile step by step towards the target to find where the
     * shot ends, shows the shot there and chains on to the nearest unit while
     * power is left.
     */
    public static final void fireProjectile(int i, int i2, int i3, int i4, int i5, boolean z) {
        int i_min = 0;
        if ((i_min = spawnEffect(62, toFixed(getStat(11, actionType, 2)), i, i2, -1, -1, selectedUnit - 60, i5, z ? 0 : -1)) != -1) {
            int i_min4 = i3 - i;
            int i_min5 = i4 - i2;
            int scaleForDistance = scaleForDistance(i_min4, i_min5, defaultSpeed);
            int stepComponent = stepComponent(i_min4, scaleForDistance);
            int stepComponent2 = stepComponent(i_min5, scaleForDistance);
            int i_min2 = stepComponent;
            int i_min3 = stepComponent2;
            int i6 = 0;
            while ((stepComponent != 0) || (stepComponent2 != 0)) {
                // The probe steps towards the target until the step size is zero, a move is
                // blocked or it overlaps something. The summed steps give the point where the shot
                // ends.
                if (!moveUnit(i_min, stepComponent, stepComponent2, true, false)) {
                    i6 = 1;
                    break;
                }
                if (isCollidingWithAny(i_min)) {
                    i6 = 1;
                    break;
                }
                int i_min7 = i3 - unitX[i_min];
                int i_min8 = i4 - unitY[i_min];
                scaleForDistance = scaleForDistance(i_min7, i_min8, defaultSpeed);
                stepComponent = stepComponent(i_min7, scaleForDistance);
                stepComponent2 = stepComponent(i_min8, scaleForDistance);
                i_min2 += stepComponent;
                i_min3 += stepComponent2;
            }
            // The probe is removed here only when it stopped without being blocked or colliding.
            if (i6 == 0) {
                removeEntity(i_min);
            }
            int i_min9 = spawnEffect(62, toFixed(getStat(11, actionType, 2)), i, i2, i + i_min2, i2 + i_min3, selectedUnit - 60, i5, -1);
            computeTile(i + i_min2, i2 + i_min3);
            Effects.addImpact(cameraTargetX, cameraTargetY, 10);
            if (i_min9 != -1) {
                attackTimer[i_min9] = 500;
                int i_min10;
                // Each chained shot costs 30 power and chaining stops at 30 or less. With
                // actionLevel 3 the power runs 90, 60, 30, which gives at most three shots.
                if ((i5 <= 30) || ((i_min10 = findNearestUnit(i + i_min2, i2 + i_min3, 208896)) == -1)) {
                    return;
                }
                fireProjectile(i + i_min2, i2 + i_min3, unitX[i_min10] - (widths[i_min10] >> 1), unitY[i_min10] - (heights[i_min10] >> 1), i5 - 30, false);
            }
        }
    }

    /**
     * @return true, if a reward target exists and the entity was collected
     */
    public static final boolean tryCollectReward(int i) {
        // Collection only counts while a reward target exists. The first collection marks the
        // target.
        if (bulletDelay != -1) {
            bonusScore++;
            int i_min;
            if ((bonusScore == 1) && ((i_min = spawnEffect(61, 1, unitX[bulletDelay] - (widths[bulletDelay] >> 1), unitY[bulletDelay] - (heights[bulletDelay] >> 1), -1, -1, -1, -1, -1)) != -1)) {
                attackTimer[i_min] = 10000;
            }
            removeEntity(i);
            return true;
        }
        return false;
    }

    public static final void showRewardPopups() {
        for (int i = 0; i < bonusScore; i++) {
            updateCombo();
            // Every collection scores getCost(2). The popups are staggered 12 pixels apart up and
            // to the left.
            showFloatingValue(getCost(2), unitX[bulletDelay] - toFixed((i + 1) * 12), unitY[bulletDelay] - toFixed((i + 1) * 12));
        }
        bonusScore = 0;
    }

    public static final void resetCommand() {
        baseLevel = -1;
        elapsed = -1;
    }

    /**
     * Places a pickup; type 1 becomes a random type from 2 to 3.
     */
    public static final void setCommandType(int i, int i2, byte level) {
        if (level == 1) {
            // Type 1 becomes type 2 or 3 at random.
            level = (byte) (2 + randomBelow(2));
        }
        AppTHQDAHC.baseLevel = level;
        int i3;
        if ((i3 = createStatic(14, commandCode, commandCode, i, i2)) != -1) {
            attackTimer[i3] = 10000;
        }
    }

    public static final void executeCommand() {
        byte b;
        // Type 1 is resolved again here.
        if ((b = AppTHQDAHC.baseLevel) == 1) {
            b = (byte) (2 + randomBelow(2));
        }
        switch (b) {
            case 2:
                alertTimer++;
                break;
            case 3:
                // Gives 10000 of invulnerability through the hit window that reduceHealth checks.
                buildingLastHit[selectedUnit - 60] = getPosB() + 10000;
                canBuild = true;
                break;
            case 4:
                destroyOtherUnits();
                break;
            default:
                break;
        }
        updateMenuItem(1);
        updateSpriteTarget();
    }

    public static final String getCommandLabel() {
        // Expects a baseLevel of 2 or more. Type 2 maps to text 205 and type 3 to text 206.
        return getString(205 + baseLevel - 2);
    }

    public static void destroyOtherUnits() {
        for (int i8 = 0; i8 < 30; i8++) {
            // Every unit except the player gets order 12.
            if (((unitKinds[i8 + 60] != -1) && (i8 + 60 != selectedUnit))) {
                setOrder(i8, (byte) 12, -1, true);
            }
        }
    }
}

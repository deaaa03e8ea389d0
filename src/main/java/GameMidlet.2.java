import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements PlayerListener, Runnable
{
    private static int tempCounter;
    private static final byte scratch[] = new byte[10];
    private static int currentSound = -1;
    private static int savedVolumeLevel = 1;
    private static int scrollStep = 1;
    private static int codeOverflow = 1;
    private static int codeInvalid = 2;
    private static int codeMissing = 3;
    public static final String[] labels = new String[239];
    public static final byte audioData[];
    public static DataInputStream audioStream;
    public static int index;
    private static long cachedRange;
    private static int scrollX;
    private static boolean paused;
    private static int bonusTimer;
    private static int focusX;
    private static byte tileRows[][];
    private static byte animFrames[][];
    private static int mapWidth;
    private static int bitPos;
    private static int cursorX3;
    private static int cursorY3;
    private static int cameraX2;
    private static int cameraY2;
    private static int levelState;
    private static int animTick;
    private static int animFrame2;
    private static int loadStep;
    public static int currentStage;
    private static Image[] images;
    private static int imageCount;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean suspended;
    public static boolean enabled;
    public static byte difficulty;
    public static boolean cheatsActive;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static final int maxUnits;
    public static final int pathSpeed;
    public static final int hitRadius;
    public static int bonusCount;
    public static int activeBuildings;
    public static int[] atanTable;
    public static int selectedUnit;
    public static byte[] buildingType;
    public static byte[] buildingUnit;
    public static int attackX[];
    public static int attackTimer[];
    public static int buildingY[];
    public static int attackY[];
    public static int buildingTarget[];
    public static int attackRadius[];
    public static int damageB[];
    public static int enemyFlags[];
    public static int itemTimes[];
    public static int itemIndex[];
    public static int frameTime;
    public static int fadeTimer;
    public static int itemCount;
    public static int cursorX;
    public static int cursorY;
    public static int altTarget;
    public static int bossFrames;
    public static int tileIndex;
    public static int baseIndex;
    public static int baseX;
    public static int baseY;
    public static int mapCols;
    public static int mapRows;
    public static int currentAngle;
    public static int angleVelocity;
    public static boolean isInitialized;
    public static StringBuffer textBuffer;
    public static int food;
    public static int bestScore;
    public static int itemAppearTimes[];
    public static final int maxLineWidth;
    public static int activeUnits;
    public static int actionType;
    public static int alertTimer;
    public static int hintCount;
    public static boolean gameWon;
    public static boolean allowRally;
    public static int comboCount;
    public static int bestMoves;
    public static int cursorX2;
    public static int cursorY2;
    public static int bonusScore;
    public static int idleDuration;
    public static final int maxRange;
    public static int hudX;
    public static int hudY;
    public static int cameraLagX;
    public static int cameraLagY;
    public static boolean autoPlay;
    public static int currentSlot;
    public static int bonus;
    public static int ammo;
    public static int cursorColumn;
    public static int boxesOn;
    public static int activeEffect;
    public static boolean inCombat;
    public static boolean forceRedraw;
    public static boolean pointerReleased;
    public static int tutorialStep;
    public static String statusText;
    public static int activeUnits2;
    public static int bonusRound;
    public static int elapsed2;
    public static int maxCombo;
    public static Cursor backLayer;
    public static Cursor activeCursor;
    public static int flashTimer;
    public static boolean[] flags;
    public static boolean[] blockedCells;
    public static boolean finished2;
    public static int elapsedFrames;
    public static int aliveCount;
    public static int bulletLimit;
    public static String defaultText;

    public static final void resetLevelState()
    {
        cursorColumn = 0;
        currentAngle = cursorColumn;
        boxesOn = 0;
        updateCamera(false);
        autoPlay = false;
        bonus = -1;
        ammo = -1;
        idleDuration = -1;
        // currentSlot starts at 2, the same slot startLevel places the cursor on. Elsewhere, -1 in
        // these fields means none.
        currentSlot = 2;
        activeEffect = -1;
    }

    public static final void enableUpdates()
    {
        autoPlay = true;
    }

    public static final void disableUpdates()
    {
        autoPlay = false;
    }

    
    public static final void updateRotation()
    {
        int i = -horizontalDir(GameMidlet.getInputFlags(false));
        
        // Reversing the input drops the opposing momentum at once, so the turn changes direction
        // on the same tick instead of first braking.
        if (i != 0 && signum(boxesOn) == -signum(i))
            boxesOn = 0;
        
        // For an input of 1 this adds 2*13/10 = 2 per tick. Java integer division truncates toward
        // zero, so -1 adds -2.
        boxesOn += (i << 1) * 13 / 10;
        
        // Damping truncates toward zero, so held input settles at a momentum of 9: 0, 1, 2 and so
        // on up to 9, after which (9+2)*9/10 stays at 9. Released momentum decays to zero within a
        // few ticks (2 becomes 1, then 0).
        boxesOn = boxesOn * 9 / 10;
                
        // Each tick turns the aim by at most 17 degrees, whatever the momentum.
        cursorColumn = normalizeAngle(cursorColumn + min(Math.abs(boxesOn), 17) * signum(boxesOn));
        
        // currentAngle follows cursorColumn like a damped spring: the gap is added to
        // angleVelocity, which is damped by 9/10 and applied with the same 17 degree cap.
        int j = cursorColumn - currentAngle;
        
        // Velocity pointing away from the target is discarded, so the follow turns back toward it
        // at once.
        if (j != 0 && signum(angleVelocity) == -signum(j))
            angleVelocity = 0;
        
        angleVelocity += j;
        
        angleVelocity = angleVelocity * 9 / 10;
        
        currentAngle += min(Math.abs(angleVelocity), 17) * signum(angleVelocity);
    }

    public static final void updateGame()
    {
        // Nothing moves unless enableUpdates has run and allowRally is false.
        if (autoPlay && !allowRally)
        {
            updateRotation();
            
            updateCamera(false);
            
            updateIfMoving();
            
            if (actionType != -1)
            {
                // With an action pending, the attack fires only while select is held and isIdle
                // returns true.
                if (!GameMidlet.isSelectHeld())
                    return;
                
                if (GameMidlet.isIdle())
                    performAttack();
            }
        }
    }


    public static final void updateCamera(boolean forceUpdate)
    {
        // Without force, this recomputes only while there is turning momentum. setOrientation sets
        // boxesOn to 1 before calling here so the update runs.
        if (forceUpdate || boxesOn != 0)
        {
            // The high 32 bits hold the x offset and the low 32 bits the y offset; the int cast
            // keeps the low half.
            long longVec = packVector(cursorColumn, maxRange);
            
            hudX = cursorX + (int)(longVec >> 32);
            hudY = cursorY + (int)(longVec);
            
            
            int i = hudX - cursorX;
            int j = hudY - cursorY;
            
            // snap to a straight axis when the direction is close to it
            if (Math.abs(Math.abs(i) - Math.abs(j)) > (min(Math.abs(i), Math.abs(j)) << 1))
            {
                if (Math.abs(i) > Math.abs(j))
                    j = 0;
                else
                    i = 0;
            }
            
            if (selectedUnit != -1)
            {
                // Selected-unit arrays are indexed from selectedUnit - 60, so a selected unit id
                // is at least 60.
                buildingType[selectedUnit - 35 - 25] = (byte)signFlags(i, j);
            }
            
            computeTile(cursorX, cursorY);
            
            // cameraTargetX and cameraTargetY must be read between the two computeTile calls,
            // because the second call overwrites them.
            int k = cameraTargetX;
            int l = cameraTargetY;
            
            computeTile(hudX, hudY);
            
            // The lag point sits 1/11 of the way from the cursor's tile value toward the aim
            // point's. For example, k=0 and a new target of 110 give 0 - (0-110)/11 = 10.
            cameraLagX = k - (k - cameraTargetX) / 11;
            cameraLagY = l - (l - cameraTargetY) / 11;
        }
    }

    public static final void updateSpriteTarget()
    {
        if (selectedUnit != -1)
        {
            // This points opposite the aim (cursorColumn - 180) at a distance of 69632, the same
            // fixed-point tile length that spawnSprite divides by.
            long longVec = packVector(normalizeAngle(cursorColumn - 180), 69632);
            
            byte loc = (byte)buildingUnit[selectedUnit - 35 - 25];
            
            if (currentSlot != -1)
            {
                locateTile(currentSlot);
                
                // locateTile leaves the slot's position in baseX and baseY, and the unit is placed
                // one tile behind it relative to the aim.
                attackTimer[loc] = baseX + (int)(longVec >> 32);
                
                buildingY[loc] = baseY + (int)longVec;
            }
        }
    }

    public static final void updateIfMoving()
    {
        if (boxesOn != 0)
            updateSpriteTarget();
    }

    public static final int computeAimAngle()
    {
        // Random spread scales with turning momentum and leans in the turning direction.
        return cursorColumn + randomBelow(1 + Math.abs(boxesOn)) * signum(boxesOn);
    }

    public static final void selectSlot(int i)
    {
        // The call is ignored when the slot is already current, or after showGameOver has set
        // forceRedraw.
        if (currentSlot == i || forceRedraw)
            return;
        
        // With no current slot, the request is only queued in ammo; commitSelection later moves it
        // into bonus.
        if (currentSlot == -1)
        {
            ammo = i;
            
            return;
        }
            
        if (activeEffect != -1)
            removeEntity(activeEffect);
        
        if (i != -1)
        {
            bonus = i;
            
            locateTile(i);
            
            int j = activeEffect = spawnEffect(50, 1, baseX, baseY, -1, -1, -1, i, -1);
            
            // If no effect could be spawned, the move is committed immediately.
            if (j != -1)
                atanTable[j] = 1000;
            
            else
                commitSelection();
        }
    }

    public static final void cancelSelection()
    {
        if (bonus != -1)
        {
            if (currentSlot == -1)
                ammo = -1;
            
            else
            {
                bonus = -1;
                
                if (activeEffect != -1)
                    removeEntity(activeEffect);
            }
            
            refreshScreen();
        }
    }

    public static void commitSelection()
    {
        if (selectedUnit != -1)
        {
            // This moves the unit onto the pending slot, then promotes the queued request (or -1)
            // to pending.
            int i = buildingUnit[selectedUnit - 35 - 25];
            locateTile(bonus);
            attackTimer[i] = baseX;
            buildingY[i] = baseY;
            currentSlot = bonus;
            bonus = ammo;
            ammo = -1;
        }
    }

    public static final void setOrientation(byte mode)
    {
        // Modes are the single bits 1, 2, 4 and 8, mapping to 90, 0, 270 and 180 degrees. Any
        // other value keeps the current aim and momentum.
        switch (mode)
        {
            case 1:
                cursorColumn = 90;
                boxesOn = 1;
                break;

            case 2:
                cursorColumn = 0;
                boxesOn = 1;
                break;

            case 4:
                cursorColumn = 270;
                boxesOn = 1;
                break;

            case 8:
                cursorColumn = 180;
                boxesOn = 1;
                break;

            default:
                break;
        }
        
        // Snapping currentAngle skips the follow animation, and a boxesOn of 1 lets the unforced
        // updateCamera below run.
        currentAngle = cursorColumn;
        
        updateCamera(false);
    }

    public static final void restartLevel()
    {
        initArrays();
    }

    public static final void loadLevel()
    {
        initLevelState();
        
        // The chunk holds the column count, the row count, mapCols*mapRows tile bytes in row-major
        // order, an entry list, and then the data passed to ScriptPlayer. The calls below read it
        // in that order.
        loadResourceChunk("/levels", getMode(), false);
        
        mapCols = audioData[0];
        mapRows = audioData[1];
        
        initMapSize();
               
        ScriptPlayer.startSequence(readEntries(loadTileMap(2)));
        
        startLevel();
    }

    public static final void unloadLevel2()
    {
        refreshStats();
        
        clearTiles();
        
        Effects.reset();
        
        resetCommand();
        
        
        statusText = null;
    }

    private static final void initLevelState()
    {
        inCombat = false;
        
        forceRedraw = false;
        
        tutorialStep = 0;
        
        resetStats2();
        
        ScriptPlayer.allocate();
        
        resetCommand();
        
        resetGame();
    }

    public static final void showGameOver()
    {
        forceRedraw = true;
        
        cancelSelection();
        
        disableUpdates();
        
        statusText = getString(215);
        
        updateMenuItem(0);
    }

    public static final void showLevelComplete()
    {
        // bonusScore is added before isRoundOver runs, because its step 0 and 1 test compares the
        // score with itemCount.
        itemCount += bonusScore;
        
        inCombat = true;
        
        gameWon = true;
        
        cancelSelection();
        
        disableUpdates();
        
        if (isRoundOver())
            statusText = getString(215);
        
        else
            statusText = getString(214);
        
        updateMenuItem(0);
    }

    private static final void startLevel()
    {
        // This snapshots the final-level flag, and hasOrientationChanged reports whether
        // checkProgress has set it since.
        pointerReleased = flags[17 + difficulty * 18];
        
        resetLevelState();
        
        resetTotals();
        
        sortDrawOrder();
        
        // isRoundOver ends the round once alertTimer is 0 or below, and getWorldBonus pays per
        // remaining point.
        alertTimer = difficulty == 0 ? 3 : 2;
        
        locateTile(2);
        
        cursorX = baseX;
        cursorY = baseY;
        
        // The update is forced because resetLevelState zeroed boxesOn, which would otherwise skip
        // it.
        updateCamera(true);
    }

    private static final int readEntries(int i)
    {
        // The first byte is the entry count, followed by id, x and y for each entry. A count of 0
        // or a negative byte spawns nothing. Coordinates scale as (b*4)*24/17 - 12 before toFixed,
        // so b=17 gives 68*24/17 - 12 = 84.
        for (byte byte0 = audioData[i++]; byte0 > 0; byte0--)
            spawnSprite(audioData[i++], GameMidlet.toFixed(((audioData[i++]) << 2) * 24 / 17 - 12), GameMidlet.toFixed(((audioData[i++]) << 2) * 24 / 17 - 12));
        
        return i;
    }

    private static final void spawnSprite(byte id, int x, int y)
    {
        switch (id)
        {
            case 42:
                createStatic(13, GameMidlet.toFixed(12), GameMidlet.toFixed(12), x, y);
                return;

            case 43:
                createStatic(70, GameMidlet.toFixed(24), GameMidlet.toFixed(24), x, y);
                return;

            case 44:
                createStatic(22, GameMidlet.toFixed(16), GameMidlet.toFixed(16), x, y);
                return;

            case 51:
            case 52:
            case 53:
            case 54:
                createStatic(24 + (id - 51), GameMidlet.toFixed(8), GameMidlet.toFixed(8), x, y);
                return;

            case 55:
                createStatic(29, GameMidlet.toFixed(8), GameMidlet.toFixed(8), x, y);
                return;

            case 56:
                createStatic(23, GameMidlet.toFixed(10), GameMidlet.toFixed(10), x, y);
                return;

            case 57:
                createStatic(28, GameMidlet.toFixed(21), GameMidlet.toFixed(21), x, y);
                return;

            case 59:
                createStatic(31, GameMidlet.toFixed(13), GameMidlet.toFixed(39), x, y);
                return;

            case 60:
            case 61:
            case 62:
            case 63:
                createStatic(32 + (id - 60), GameMidlet.toFixed(10), GameMidlet.toFixed(10), x, y);
                return;

            case 64:
            case 65:
                createStatic(36 + (id - 64), GameMidlet.toFixed(25), GameMidlet.toFixed(12), x, y);
                return;

            case 66:
            case 67:
                createStatic(38 + (id - 66), GameMidlet.toFixed(12), GameMidlet.toFixed(25), x, y);
                return;

            case 69:
                altTarget = createStatic(16, GameMidlet.toFixed(16), GameMidlet.toFixed(16), x, y);
                bossFrames = 5;
                return;

            case 70:
                createStatic(18, GameMidlet.toFixed(12), GameMidlet.toFixed(12), x, y);
                return;

            case 71:
                createStatic(17, GameMidlet.toFixed(12), GameMidlet.toFixed(12), x, y);
                return;

            case 72:
                createStatic(20, GameMidlet.toFixed(12), GameMidlet.toFixed(12), x, y);
                return;

            case 73:
                createStatic(19, GameMidlet.toFixed(12), GameMidlet.toFixed(12), x, y);
                return;

            case 74:
                createStatic(21, GameMidlet.toFixed(6), GameMidlet.toFixed(6), x, y);
                return;
                
            case 75:
                // also marks the tile below, through the second switch
                createStatic(45, GameMidlet.toFixed(12), GameMidlet.toFixed(24), x, y);
                break;

            case 77:
                createStatic(46, GameMidlet.toFixed(72), GameMidlet.toFixed(72), x, y);
                return;

            case 78:
                createStatic(11, GameMidlet.toFixed(12), GameMidlet.toFixed(24), x, y);
                return;

            case 79:
                createStatic(12, GameMidlet.toFixed(24), GameMidlet.toFixed(12), x, y);
                return;

            default:
                break;
        }

        // Ids not matched by the first switch arrive here, and so does 75. Ids 45 to 49 only
        // create a static; every other id only marks a tile.
        switch (id)
        {
            case 45:
                createStatic(40, GameMidlet.toFixed(83), GameMidlet.toFixed(31), x, y);
                return;

            case 46:
                createStatic(41, GameMidlet.toFixed(27), GameMidlet.toFixed(95), x, y);
                return;

            case 47:
                createStatic(42, GameMidlet.toFixed(86), GameMidlet.toFixed(30), x, y);
                return;

            case 48:
                createStatic(43, GameMidlet.toFixed(28), GameMidlet.toFixed(90), x, y);
                return;

            case 49:
                createStatic(44, GameMidlet.toFixed(82), GameMidlet.toFixed(28), x, y);
                return;

            default:
                // round the fixed-point position to the nearest tile
                setTileFlag(x / 69632 + (x % 69632 > 34816 ? 1 : 0), y / 69632 + (y % 69632 > 34816 ? 1 : 0), id);
                return;
        }
    }

    private static final int loadTileMap(int i)
    {
        for (int j = 0; j < mapRows; j++)
        {
            for (int k = 0; k < mapCols;)
            {
                setTile(k++, j, audioData[i++]);
            }

        }

        return i;
    }

    private static final void setTile(int i, int j, byte byte0)
    {
        placeTile(i, j, byte0);
    }

    public static final int getNextLevel()
    {
        // Difficulty 0 uses flags 0 to 17 and any other value uses 18 to 35. Returns 18 when all
        // are set.
        if (difficulty == 0)
        {
            for (int i = 0; i < 18; i++)
            {
                if (!flags[i])
                    return i;
            }

        } else
        {
            for (int i = 0; i < 18; i++)
            {
                if (!flags[i + 18])
                    return i;
            }

        }
        
        return 18;
    }

    public static int findNextLevel()
    {
        return getNextLevel();
    }

    public static final String formatLevelName(int i)
    {
        setText(getString(236));
        replacePlaceholders(textBuffer, 0, String.valueOf(i + 1));
        return textBuffer.toString();
    }

    public static String getLevelName(int i)
    {
        return formatLevelName(i);
    }

    public static void findCurrentLevel()
    {
        currentStage = 0;
        // Stops at the first locked level, leaving currentStage at the last unlocked one before
        // it, or 0 if level 0 is locked.
        for (int i = 0; i < 18; i++)
        {
            if (!flags[i + difficulty * 18])
                return;

            currentStage = i;
        }

    }

    public static String getLevelInfo()
    {
        setText(getString(209));
        replacePlaceholders(textBuffer, 0, String.valueOf(getHighScore(currentStage)));
        if (blockedCells[currentStage + difficulty * 18])
            replacePlaceholders(textBuffer, 1, getString(210));
        else
            replacePlaceholders(textBuffer, 1, "");
        return textBuffer.toString();
    }

    public static final void setStatusText(int i)
    {
        setText(getString(88 + i));
        replacePlaceholders(textBuffer, 0, String.valueOf(computeScore()));
        statusText = textBuffer.toString();
    }

    public static boolean canAdvance()
    {
        return inCombat && !isRoundOver();
    }

    public static final boolean isRoundOver()
    {
        // The round is over when showGameOver forced it, or when alertTimer is at 0 or below with
        // no rally and no selected unit.
        if (forceRedraw || (alertTimer <= 0 && !allowRally && selectedUnit == -1))
            return true;

        // Otherwise the rule depends on tutorialStep; steps other than 0 to 2 never end the round
        // here.
        switch (tutorialStep)
        {
        case 0:
        case 1:
            return computeScore() < itemCount;

        case 2:
            return activeUnits2 > 0;
        }
        
        return false;
    }

    public static final void setGameState(int i)
    {
        tutorialStep = i;

        if (tutorialStep == 2)
        {
            // This snapshots the score at step 2, and buildStatsText reports computeScore minus
            // this snapshot.
            activeUnits2 = computeScore();
        }
    }

    public static final int computeScore()
    {
        return applyClipRectOffset(8, getMode(), difficulty == 0 ? 0 : 1);
    }

    public static final void resetStats2()
    {
        bonusRound = 0;
        elapsed2 = 0;
        maxCombo = 0;
    }

    public static String getStatsText()
    {
        return buildStatsText();
    }

    public static final String buildStatsText()
    {
        int i = 0;
        // Guards against a zero divisor; with no rounds the percentage is 0.
        if (bonusRound > 0)
            i = (elapsed2 * 100) / bonusRound;

        setText(getString(211));
        replacePlaceholders(textBuffer, 28, getString(217));

        int mode = getMode();
        if (mode == 9)
        {
            replacePlaceholders(textBuffer, 24, getString(228));
            replacePlaceholders(textBuffer, 25, getString(229));
        } else
        {
            if (mode == 8 || mode == 13)
            {
                replacePlaceholders(textBuffer, 20, getString(226));
                replacePlaceholders(textBuffer, 21, getString(227));
            } else
            {
                replacePlaceholders(textBuffer, 20, getString(218));
                replacePlaceholders(textBuffer, 21, getString(itemCount > 0 ? 219 : 220));
            }

            replacePlaceholders(textBuffer, 22, getString(221));
            replacePlaceholders(textBuffer, 23, getString(i < 100 ? 222 : 223));
            replacePlaceholders(textBuffer, 24, getString(224));
            replacePlaceholders(textBuffer, 25, getString(225));
        }
        if (hintCount == 0)
            replacePlaceholders(textBuffer, 27, getString(210));
        else
            replacePlaceholders(textBuffer, 27, "");
        
        replacePlaceholders(textBuffer, 12, String.valueOf(food));
        
        replacePlaceholders(textBuffer, 0, String.valueOf(itemCount));
        // Placeholders 1 and 2 both receive the base score, and 4 and 5 both receive the accuracy
        // bonus.
        replacePlaceholders(textBuffer, 1, String.valueOf(getBaseScore()));
        replacePlaceholders(textBuffer, 2, String.valueOf(getBaseScore()));
        replacePlaceholders(textBuffer, 3, String.valueOf(i));

        replacePlaceholders(textBuffer, 4, String.valueOf(getAccuracyBonus()));
        replacePlaceholders(textBuffer, 5, String.valueOf(getAccuracyBonus()));
        replacePlaceholders(textBuffer, 6, String.valueOf(maxCombo));
        replacePlaceholders(textBuffer, 7, String.valueOf(getShotBonus()));
        int j = -activeUnits2 + computeScore();
        replacePlaceholders(textBuffer, 8, String.valueOf(j));
        replacePlaceholders(textBuffer, 9, String.valueOf(getLosePenalty()));
        replacePlaceholders(textBuffer, 10, String.valueOf(alertTimer));
        replacePlaceholders(textBuffer, 11, String.valueOf(getWorldBonus()));
        replacePlaceholders(textBuffer, 26, String.valueOf(bestScore));
        return textBuffer.toString();
    }

    public static final int getBaseScore()
    {
        // Returns 500 when itemCount is zero or negative, otherwise a penalty of 100 per item.
        if (itemCount <= 0)
            return 500;

        return -100 * itemCount;
    }

    public static final int getAccuracyBonus()
    {
        if (bonusRound == 0)
            return 0;

        int i = (elapsed2 * 100) / bonusRound;
        
        // This is the percentage of elapsed2 over bonusRound. 100% or more pays a flat 3000; below
        // that it pays 25 per point above 40, so 80% gives 1000 and 99% gives 1475.
        return (i >= 100 ? 3000 : max(i - 40, 0) * 25);
    }

    public static final int getShotBonus()
    {
        return maxCombo * 100;
    }

    public static final int getLosePenalty()
    {
        // A positive penalty of 300 per point that activeUnits2 is below zero.
        return (activeUnits2 < 0 ? -activeUnits2 : 0) * 300;
    }

    public static final int getWorldBonus()
    {
        // Pays 10000 per alertTimer point on difficulty 1 and 5000 otherwise, so alertTimer 3 on
        // difficulty 0 gives 15000.
        int i = difficulty != 1 ? 5000 : 10000;
        return alertTimer * i;
    }

    public static final void initProgress()
    {
        if (flags == null)
        {
            // Allocated once with 36 entries, indexed by level plus difficulty*18 for two
            // difficulties of 18 levels.
            flags = new boolean[36];
            blockedCells = new boolean[36];
        }
        for (int i = 0; i < 18; i++)
        {
            flags[i] = false;
            flags[i + 18] = false;
            blockedCells[i] = false;
            blockedCells[i + 18] = false;
        }

        // Only the first level of difficulty 0 starts unlocked; index 18 stays locked.
        flags[0] = true;
        finished2 = true;
        currentStage = 0;
    }

    public static final void stopLayers()
    {
        backLayer.pause();
        // activeCursor is left running while allowRally is set, and tickGame still updates it
        // every tick.
        if (!allowRally)
            activeCursor.pause();
    }
    
    public static final void startLayers()
    {
        backLayer.resume();
        if (!allowRally)
            activeCursor.resume();
    }
    
    public static final void clearLayers()
    {
        backLayer.reset();
        if (!allowRally)
            activeCursor.reset();
    }

    public static final void tickGame()
    {
        flashTimer++;
        
        backLayer.update();
        activeCursor.update();

        // Outside combat, a pending item makes the tick only re-sort draw order and skip the rest
        // of the update; both layers have already advanced.
        if (!inCombat && consumePending())
        {
            sortDrawOrder();
            
            return;
        }
        
        // An attack on the selected unit waits until no buildings are active.
        if (selectedUnit != -1 && !allowRally && (forceRedraw || inCombat) && activeBuildings == 0)
        {
            attackSelected();
        }
        
        // After game over, action 64 is queued only once activeBuildings is 0.
        if (forceRedraw && activeBuildings == 0)
        {
            setPendingAction(64);
        }
        
        ScriptPlayer.update();
        
        updateUnits();
        
        updateGame();
        
        updateTurn();
        
        Effects.tick(getPosA());
        
        scrollCamera();
        
        // This is read after all updates, so fadeTimer matches this tick's position.
        fadeTimer = activeCursor.position;
    }
    
    public static boolean isBossPhase()
    {
        return getMode() == 16;
    }

    public static boolean isBonusPhase()
    {
        return getMode() == 17;
    }

    public static boolean isLevelActive()
    {
        return inCombat;
    }

    public static void advanceStage()
    {
        currentStage++;
    }

    public static String getTitleText2()
    {
        return getString(60);
    }

    public static String getSubtitleText()
    {
        return getString(61);
    }

    public static String getTipText()
    {
        return getString(233);
    }

    public static boolean isCurrentUnlocked()
    {
        return flags[currentStage + difficulty * 18];
    }

    public static boolean hasOrientationChanged()
    {
        return pointerReleased != flags[17 + difficulty * 18];
    }

    public static void checkProgress()
    {
        finished2 = false;
        cheatsActive = false;
        if (!isInitialized)
            scoreRound();
        if (canAdvance())
        {
            // Modes below 16 unlock the next level index, so mode 15 unlocks 16.
            if (getMode() < 16)
                flags[(getMode() + 1) + difficulty * 18] = true;
            else
            if (!enabled)
                enableAll();
            // A level is marked only when it was cleared with hintCount at 0.
            if (hintCount == 0)
                blockedCells[getMode() + difficulty * 18] = true;
            // Level 17 of this difficulty unlocks once levels 0 to 16 are all marked; any gap
            // returns early.
            for (int i = 0; i <= 16; i++)
                if (!blockedCells[i + difficulty * 18])
                    return;

            flags[17 + difficulty * 18] = true;
        }
    }

    // writes four bytes per level followed by one flag byte; returns the next write position
    public static final int saveProgress(byte data[], int pos)
    {
        // 18*4 + 1 = 73 bytes in total, so data needs room from pos to pos+72. Each level writes
        // difficulty 0 flag, difficulty 1 flag, difficulty 0 mark, difficulty 1 mark.
        for (int i = 0; i < 18; i++)
        {
            data[pos++] = (byte)(flags[i] ? 1 : 0);
            data[pos++] = (byte)(flags[i + 18] ? 1 : 0);
            data[pos++] = (byte)(blockedCells[i] ? 1 : 0);
            data[pos++] = (byte)(blockedCells[i + 18] ? 1 : 0);
        }

        data[pos++] = (byte)(finished2 ? 1 : 0);
        return pos;
    }
}

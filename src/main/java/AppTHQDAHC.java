import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQDAHC extends MIDlet implements PlayerListener, Runnable {

    public static boolean cheatsEnabled;
    public static int frameDelay = 100;
    public static GameCanvas pendingCanvas;
    public static Display display;
    public static AppTHQDAHC midlet;
    public static final Object MIDLET_MUTEX = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    // Clip stack: base width and height, then six ints for each pushed region
    private static int[] clipStack = new int[72];
    private static int clipDepth;
    public static final int[] clipOffsets = new int[10];
    /**
     * Sound data per slot. Slots sharing data hold the same reference, which playTrack compares.
     */
    public static final Object[] soundClips = new Object[10];
    public static final int[] groupParents = new int[10];
    /**
     * Sound to start when sound resumes; -1 when none.
     */
    public static int pendingSound = -1;
    /**
     * Per-slot sound flags: bit 0 looping, bit 1 deferred.
     */
    private static final byte[] soundFlags = new byte[10];
    private static boolean soundActive = true;
    private static boolean musicEnabled = true;
    private static int currentSound = -1;
    private static Object currentPlayer;
    private static boolean soundTableLoaded;
    /**
     * True while sound is suspended; playTrack then starts nothing.
     */
    private static boolean soundSuspended;
    /**
     * Volume level; 0 means muted.
     */
    private static int soundLevel = 1;
    /**
     * Last nonzero volume level, restored when music is turned back on.
     */
    private static int savedVolumeLevel = 1;
    private static int soundLevelLow = 1;
    private static int soundLevelMedium = 2;
    private static int soundLevelHigh = 3;
    public static final String[] labels = new String[239];
    private static final int[] stringOffsets = new int[239];
    private static String currentLanguage;
    public static final int[] sineTable = new int[91];
    public static int[] counters;
    public static final byte[] dataBuffer;
    public static DataInputStream loaderStream;
    public static int resourceMask;
    public static int loadIndex;
    public static int streamPos;
    public static int[] resourceSizes;
    private static boolean resourcesOpened;
    private static boolean resourcesLoaded;
    private static boolean imagesLoaded;
    private static boolean fontsLoaded;
    private static long loadStartTime;
    private static boolean loadFailed;
    private static boolean refreshRequested;
    private static byte[][] frameData;
    private static byte[][] imageData;
    private static byte[][] paletteData;
    private static Image[] images;
    private static byte[] fileBuffer;
    private static int fileBufferLength;
    private static boolean fileBufferValid;
    private static byte[] slotNeeded;
    private static boolean mapLoaded;
    private static byte[][] spriteFrames;
    private static short[][] spriteFrameOffsets;
    private static byte[][] spriteAnims;
    private static short[][] spriteAnimOffsets;
    private static byte[][] fontTable;
    private static byte[][] fontWidths;
    private static short[][] fontOffsets;
    private static Font[] systemFonts;
    public static int filterFontId;
    private static int focusX;
    private static long frameStartTime;
    private static long lastFrameTime;
    private static long elapsedTime;
    private static long pauseTime;
    private static long sleepTime;
    private static long totalTime;
    private static int fps;
    public static int[][] keyMaps;
    public static int[] keyCodes;
    public static int[] pixelBuffer;
    private static int messageId;
    private static String messageText;
    private static int titleId;
    private static String titleText;
    private static int textWidth;
    private static int textX;
    private static int textY;
    private static int textLineCount;
    private static final Effect[] entries;
    private static short[] sectionSizes;
    private static char lastChar;
    private static int lineCount;
    public static int cursorIndex;
    private static Thread[] threadSlots;
    private static Image[] spriteImages;
    private static int animFrame2;
    private static int animTick;
    private static long lastTick;
    public static int counter;
    public static volatile int state;
    private static boolean threadStale;
    private static byte[][] slotMasks;
    private static int[] screenSelection;
    private static final Cursor cache;
    private static int currentScreen;
    private static int pendingAction;
    private static int[] slotItems;
    private static int[] queueItems;
    private static int queueSize;
    private static int screenStartTime;
    private static int screenEndTime;
    private static int currentTick;
    private static boolean dirty;
    private static boolean fullRedraw;
    private static boolean redrawAll;
    private static Effect activeActor;
    private static int listSize;
    private static int listIndex;
    private static boolean visitOpDone;
    private static boolean screenSoundPlayed;
    private static boolean drawn;
    private static boolean screenSwitching;
    private static int lastSelected;
    private static int[] backLinks;
    public static boolean suspended;
    public static byte gameMode;
    public static boolean modeChanged;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollX;
    public static int scrollY;
    public static final int unitScale;
    public static final int attackRange;
    public static final int maxUnits;
    public static final int defaultSpeed;
    public static final int unitScale12;
    public static final int MAX_ENTRIES;
    public static final int[] ratioTable;
    public static final int[] fireDelayLight;
    public static final int[] fireDelayHeavy;
    public static final int tileSize;
    private static int mapColumns;
    private static int mapStride;
    public static int mapSize;
    public static byte[] tileTypes;
    public static int[] tileX;
    public static int[] tileY;
    public static int[] tileWidth;
    public static int[] tileFlags;
    public static int[] tileLinks;
    private static int[] tempX;
    private static int[] tempY;
    public static int[] objectIds;
    public static byte[] objectTypes;
    public static int objectCount;
    public static int[] unitX;
    public static byte[] objectStates;
    public static int[] unitY;
    public static byte[] objectDirs;
    public static byte[] objectFrames;
    public static int[] objectSpeeds;
    public static byte[] objectLayers;
    public static int[] objectVX;
    public static int[] objectVY;
    public static int[] objectTargetX;
    public static int[] objectTargetY;
    public static byte[] objectKinds;
    public static byte[] objectGroups;
    public static int[] pathX;
    public static int[] pathNext;
    public static int[] pathPrev;
    public static int[] pathCost;
    public static int[] pathLength;
    public static int[] pathStart;
    public static int[] pathEnd;
    public static int playerX;
    public static int playerY;
    public static int playerDir;
    public static int playerSpeed;
    public static int playerState;
    public static int score;
    public static int highScore;
    public static int lives;
    public static int level;
    public static int timeLeft;
    public static int pendingWaypoint;
    public static boolean levelComplete;
    public static boolean gameOver;
    public static final int NOTICE_POSITION;
    public static int selectedItem;
    public static Image backBuffer;
    public static Graphics mapGraphics;
    public static int bufferX;
    public static int bufferY;
    public static int bufferWidth;
    public static int bufferHeight;
    public static boolean bufferDirty;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int fadeLevel;
    public static int fadeTarget;
    public static int fadeSpeed;
    private static byte[] tileMap;
    private static byte[] objectMap;
    public static int gridColumns;
    public static int gridRows;
    public static boolean gridChanged;
    private static String hintText;
    private static boolean hintVisible;
    private static boolean hintPending;
    private static int[] hintX;
    private static int[] hintY;
    private static int hintIndex;
    private static int deathCount;
    public static int messageX;
    public static int messageY;
    public static StringBuffer textBuffer;
    public static int formatWidth;
    public static int formatHeight;
    public static int[] formatArgs;
    public static boolean formatReady;
    public static final int hitRadius;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuSelection;
    public static int menuScroll;
    public static boolean menuOpen;
    public static boolean menuChanged;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogLines;
    public static int dialogScroll;
    public static int dialogTimer;
    public static int dialogType;
    public static int dialogResult;
    public static boolean dialogVisible;
    public static int dialogOption;
    private static final int commandCode;
    public static byte transition;
    public static int transitionTimer;
    public static final int maxRange;
    public static boolean cameraLocked;
    public static int timerSeconds;
    public static int timerFrames;
    public static int bestTime;
    public static int totalMoves;
    public static int moveCount;
    public static int undoCount;
    public static int hintUsed;
    public static boolean soundQueued;
    public static boolean vibrationOn;
    public static boolean tutorialShown;
    public static int tutorialStep;
    public static String tutorialText;
    public static int tutorialX;
    public static int tutorialY;
    public static int tutorialWidth;
    public static int tutorialHeight;
    public static Cursor backLayer;
    public static Cursor activeCursor;
    public static int frameTick;
    public static boolean[] unlockedLevels;
    public static boolean[] completedLevels;
    public static boolean progressChanged;
    public static int progressSlot;
    private static byte[] saveData;
    public static int saveVersion;
    public static int saveSize;
    public static int saveOffset;
    public static int saveChecksum;
    public static int loadOffset;
    public static int loadSize;
    public static int[] saveValues;
    public static int sparkleStartTick;
    private static int attackCooldown;
    public static int frameSkip;
    public static String versionText;
    public static boolean debugOverlay;
    private static Image splashImage;
    private static int splashTimer;
    public static int splashState;
    public static boolean exitRequested;

    static {
        // 16.16 sine values for 0..90 degrees, built by rotating a unit vector one degree per step
        long sin = 0L;
        long cos = 16777216L;
        // 16777216 is 1.0 with a 24-bit fraction; oneMinusCos is 1 - cos 1° and sinStep is sin 1°
        // on that scale.
        long oneMinusCos = 2555L;
        long sinStep = 292802L;
        for (int i = 0; i < 90; i++) {
            // The sine update below needs the cosine from before this step, so it is kept before
            // cos changes.
            long prevCos = cos;
            cos -= (oneMinusCos * cos >> 24) + (sinStep * sin >> 24);
            sin += (sinStep * prevCos >> 24) - (oneMinusCos * sin >> 24);
            // Dropping 8 of the 24 fraction bits gives 16.16. After the first step sin is 292802,
            // stored as 1143, about 0.01745 × 65536. Entry 0 stays 0 for zero degrees.
            sineTable[i + 1] = (int) (sin >> 8);
        }
        counters = new int[2];
        dataBuffer = new byte[47864];
        loadFailed = false;
        frameData = new byte[83][];
        fontTable = new byte[6][];
        systemFonts = new Font[6];
        filterFontId = -1;
        focusX = -1;
        pixelBuffer = new int[47864];
        entries = new Effect[5];
        sectionSizes = new short[20];
        threadSlots = new Thread[4];
        state = 0;
        slotMasks = new byte[60][8];
        screenSelection = new int[60];
        cache = new Cursor(null);
        currentScreen = 0;
        pendingAction = -1;
        slotItems = new int[6];
        queueItems = new int[16];
        screenEndTime = Integer.MAX_VALUE;
        screenSwitching = false;
        lastSelected = -128;
        backLinks = new int[60];
        int baseScale = toWorld(24);
        // These constants carry a 12-bit fraction (8192 is 2 << 12, 12288 is 3 << 12), so
        // unitScale is baseScale × 66 / 1000 and the lines below scale it by 2, 4, 8, 12 and 16.
        unitScale = divFixed(mulFixed(baseScale, 66 << 12), 1000 << 12);
        attackRange = mulFixed(unitScale, 8192);
        maxUnits = mulFixed(unitScale, 16384);
        defaultSpeed = mulFixed(unitScale, 8 << 12);
        unitScale12 = mulFixed(unitScale, 12 << 12);
        MAX_ENTRIES = mulFixed(unitScale, 16 << 12);
        // Entries 0 to 4 are zero; the rest scale unitScale by 3/4, 1 or 5/3 (20480 is 5 << 12).
        ratioTable = new int[]{0, 0, 0, 0, 0, divFixed(mulFixed(unitScale, 12288), 16384), divFixed(mulFixed(unitScale, 12288), 16384), divFixed(mulFixed(unitScale, 12288), 12288),
                divFixed(mulFixed(unitScale, 12288), 16384), divFixed(mulFixed(unitScale, 20480), 12288), divFixed(mulFixed(unitScale, 12288), 12288)};
        fireDelayLight = new int[]{3300, 2700};
        fireDelayHeavy = new int[]{2400, 2000};
        tileSize = toWorld(24);
        gameOver = false;
        NOTICE_POSITION = toWorld(228);
        selectedItem = -1;
        backBuffer = null;
        mapGraphics = null;
        tileMap = new byte[361];
        objectMap = new byte[361];
        textBuffer = new StringBuffer(100);
        hitRadius = toWorld(48);
        commandCode = toWorld(16);
        maxRange = toWorld(max(720, 912));
        backLayer = new Cursor(currentNode());
        activeCursor = new Cursor(currentNode());
        frameTick = 0;
        exitRequested = false;
    }

    /**
     * Unknown names are ignored here and yield 0 from the two dispatchers below.
     */
    public static void resetRecordData(String recordName) {
        if (recordName.equals("dahcla")) {
            resetLanguage();
            return;
        }
        if (recordName.equals("dahcgd")) {
            resetGameState();
        }
    }

    public static int readRecordData(String recordName, byte[] data, int offset) {
        if (recordName.equals("dahcla")) {
            return readLanguage(data, offset);
        }
        if (recordName.equals("dahcgd")) {
            return readGameData(data, offset);
        }
        return 0;
    }

    public static int writeRecordData(String recordName, byte[] data, int offset) {
        if (recordName.equals("dahcla")) {
            return writeLanguage(data, offset);
        }
        if (recordName.equals("dahcgd")) {
            return writeGameData(data, offset);
        }
        return 0;
    }

    public static void initSystem() {
        buildState();
        allocSparkles();
    }

    // Nothing on the start path needs this step: the /db tables, language, splash and game state
    // have their own loaders.
    public static void buildState() {
    }

    public static void initGame() {
        loadGameLink();
        readCheatFlag();
        initProgress();
        clearHighScores();
        allocSparkles();
        enterStage1();
        Effects.init();
        initColorPalette();
        initRandomBuffer();
        sparkleStartTick = 0;
    }

    public static final void readCheatFlag() {
        String enableCheats;
        // An absent property leaves cheats off; the trimmed value must be exactly TRUE, case
        // included.
        cheatsEnabled = (enableCheats = midlet.getAppProperty("Enable-Cheats")) != null
                && "TRUE".equals(enableCheats.trim());
    }

    public static final void attachMidlet(AppTHQDAHC gameMidlet) {
        midlet = gameMidlet;
        // Must run before readCheatFlag and the sound loaders, which dereference midlet.
        display = Display.getDisplay(gameMidlet);
        pendingCanvas = new GameCanvas();
    }

    public static final long currentClipRect() {
        int depth;
        if ((depth = clipDepth) < 6) {
            return packRect(0, 0, 240, 304);
        }
        // With only the base pair on the stack the full 240 by 304 screen is returned. Otherwise
        // the top frame's translation and size are packed, and that translation includes any dx
        // and dy given to applyClipRectOffset.
        return packRect(clipStack[depth - 6], clipStack[depth - 5], clipStack[depth - 2], clipStack[depth - 1]);
    }

    public static final void applyClipRect(long rect) {
        applyClipRectOffset(rect, 0, 0);
    }

    public static final void applyClipRectOffset(long rect, int dx, int dy) {
        int height = (int) rect & 0xffff;
        int width = (int) (rect >> 16) & 0xffff;
        int y = ((int) (rect >> 32) & 0xffff) - originY;
        int x;
        // x and y arrive as absolute positions and are made relative to the current origin. dx and
        // dy shift only the translation; the origin grows by x and y alone, so nested regions keep
        // absolute coordinates.
        pushClipState((x = ((int) (rect >> 48) & 0xffff) - originX) + dx, y + dy, width, height, x, y);
    }

    public static final void popClipState() {
        // Dropping the top two skips the popped width and height, and the reads below walk back
        // over oy, ox, dy and dx. The two ints then under the top are the parent's width and
        // height, or the base 240 by 304.
        clipDepth -= 2;
        int oy = clipStack[--clipDepth];
        int ox = clipStack[--clipDepth];
        int dy = clipStack[--clipDepth];
        int dx = clipStack[--clipDepth];
        int h = screenHeight = clipStack[clipDepth - 1];
        int w = screenWidth = clipStack[clipDepth - 2];
        // The translation is undone by exactly what the push applied, and the clip becomes the
        // whole parent area.
        graphics.translate(-dx, -dy);
        setClipRect(graphics, 0, 0, w, h);
        originX -= ox;
        originY -= oy;
    }

    public static final void fillRectWithColor(int color) {
        graphics.setColor(color);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
    }

    public static final int drawText(int fontId, String text, int align) {
        if (text == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        // Bits follow the MIDP Graphics anchors: RIGHT (8) wins over HCENTER (1), and BOTTOM
        // (0x20) over VCENTER (2) over BASELINE (0x40). For BASELINE the baseline is placed one
        // font height below the top edge.
        if ((align & 8) != 0) {
            x = screenWidth;
        } else if ((align & 1) != 0) {
            x = (screenWidth >> 1);
        }
        if ((align & 0x20) != 0) {
            y = screenHeight;
        } else if ((align & 2) != 0) {
            y = (screenHeight >> 1);
        } else if ((align & 0x40) != 0) {
            y = getFontHeight(fontId);
        }
        return drawText(fontId, text, x, y, align);
    }

    public static final long packRect(int x, int y, int w, int h) {
        // x fills bits 48..63, y 32..47, w 16..31, h 0..15. Keep y, w and h in 0..0x7fff: w << 16
        // | h is an int widened with sign, and y is sign-extended, so a negative value overwrites
        // the fields above it. packRect(0, 0, 240, 304) is 0xF00130.
        return (long) x << 48 | (long) y << 32 | w << 16 | h;
    }

    public static final int unpackWidth(long rect) {
        // Returns bits 16..31, the field packRect fills with w.
        return (int) (rect >> 16) & 0xffff;
    }

    public static final int unpackHeight(long rect) {
        // Returns bits 0..15, the field packRect fills with h.
        return (int) rect & 0xffff;
    }

    public static void beginFrame(Graphics g) {
        graphics = g;
        // Regions left pushed by an earlier frame are discarded here so they cannot leak into this
        // one.
        resetTransformStack();
        if (isPaused()) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 240, 304);
        }
    }

    public static void finishFrame() {
        graphics = null;
    }

    private static final void pushClipState(int dx, int dy, int clipW, int clipH, int ox, int oy) {
        // Frame layout is dx, dy, ox, oy, width, height. popClipState and currentClipRect depend
        // on this order. With 72 slots the base pair plus eleven nested pushes fit; a twelfth
        // overflows the array.
        clipStack[clipDepth++] = dx;
        clipStack[clipDepth++] = dy;
        clipStack[clipDepth++] = ox;
        clipStack[clipDepth++] = oy;
        clipStack[clipDepth++] = clipW;
        screenWidth = clipW;
        clipStack[clipDepth++] = clipH;
        screenHeight = clipH;
        graphics.translate(dx, dy);
        clipRect(graphics, 0, 0, clipW, clipH);
        originX += ox;
        originY += oy;
    }

    private static final void resetTransformStack() {
        clipDepth = 0;
        originX = 0;
        originY = 0;
        // The stack always starts with the 240 by 304 base pair at indices 0 and 1, which
        // popClipState reads back when the last region is popped.
        clipStack[clipDepth++] = 240;
        screenWidth = 240;
        clipStack[clipDepth++] = 304;
        screenHeight = 304;
    }

    public static final void playSound(int soundId) {
        playTrack(soundId);
    }

    public static final void releaseSound() {
        clearPendingSound();
    }

    public static final void resetSound() {
        clearPendingSound();
    }

    public static final int currentSoundVolume() {
        if (isSoundOn()) {
            return getVolumeLevel();
        }
        return 0;
    }

    public static final void setMusicState(int volume) {
        setSoundEnabled(volume != 0);
        // Enabling can set the level to 1 first, so the requested level is applied after it; 0
        // both disables and zeroes the level.
        setVolumeLevel(volume);
    }

    public static boolean isDebugMode() {
        return false;
    }

    public static final void clearPendingSound() {
        if (currentPlayer != null) {
            stopPlayer(currentPlayer);
            currentPlayer = null;
        }
        // Clearing also forgets any sound remembered for resumption.
        pendingSound = -1;
        currentSound = -1;
    }

    public static final void playTrack(int soundId) {
        if (getSoundData(soundId) == null) {
            return;
        }
        if (isLooping(soundId)) {
            // A looping sound already playing is left running instead of restarting.
            if (isCurrentSound(soundId)) {
                return;
            }
            // Another looping slot sharing the same data is already playing: just take it over
            if (currentSound != -1 && soundClips[soundId] == soundClips[currentSound] && isCurrentSound(currentSound) && isLooping(currentSound)) {
                currentSound = soundId;
                return;
            }
        }
        clearPendingSound();
        // While sound is suspended nothing starts; only a deferred sound is remembered, for
        // restoreSoundState to start.
        if (soundSuspended) {
            if (isDeferred(soundId)) {
                pendingSound = soundId;
            }
            return;
        }
        // currentSound is set even when the channel is off, so refreshSound can start a deferred
        // sound once the channel comes back.
        currentSound = soundId;
        if (!isChannelOn(soundId)) {
            return;
        }
        currentPlayer = midlet.startPlayer(soundId);
    }

    public static final int getVolumeLevel() {
        return soundLevel;
    }

    public static final void setVolumeLevel(int level) {
        if (soundLevel == level) {
            return;
        }
        soundLevel = level;
    }

    public static final boolean isLooping(int slot) {
        if ((soundFlags[slot] & 1) == 1) {
            return true;
        }
        return false;
    }

    public static final boolean isDeferred(int slot) {
        if ((soundFlags[slot] & 2) != 0) {
            return true;
        }
        return false;
    }

    public static final void setSoundEnabled(boolean enabled) {
        if (enabled != soundActive) {
            if (enabled && getVolumeLevel() == 0) {
                soundLevel = 1;
            }
            soundActive = enabled;
            refreshSound();
        }
    }

    public static final void setMusicEnabledFlag(boolean enabled) {
        if (enabled != isVolumeOn()) {
            soundActive = enabled;
            musicEnabled = enabled;
            if (enabled) {
                soundLevel = savedVolumeLevel;
            } else {
                // A nonzero level is kept so that turning music back on restores it.
                if (soundLevel != 0) {
                    savedVolumeLevel = soundLevel;
                }
                soundLevel = 0;
            }
            refreshSound();
        }
    }

    public static final boolean isSoundOn() {
        if (isVolumeOn() && soundActive) {
            return true;
        }
        return false;
    }

    public static final boolean isVolumeOn() {
        if (soundLevel > 0) {
            return true;
        }
        return false;
    }

    public static final void loadSoundTable() {
        for (int slot = 0; slot < 10; slot++) {
            // -2 marks a slot the table does not list; listed slots get -1 when they own data, or
            // the index of the slot whose data they share.
            groupParents[slot] = -2;
        }
        try {
            InputStream resourceAsStream;
            // Without an /audio resource this returns before soundTableLoaded is set, so restoreSoundState
            // later skips reloading.
            if ((resourceAsStream = midlet.getClass().getResourceAsStream("/audio")) == null) {
                return;
            }
            DataInputStream stream;
            (stream = new DataInputStream(resourceAsStream)).skipBytes(3);
            int count = stream.readUnsignedByte();
            // offset tracks the byte position in the resource: three skipped bytes plus the count
            // byte.
            int offset = 4;
            for (int slot = 0; slot < count; slot++) {
                offset++;
                if (stream.readBoolean()) {
                    boolean deferred = stream.readBoolean();
                    int flags = stream.readUnsignedByte();
                    soundFlags[slot] = (byte) (flags | (deferred ? 2 : 0));
                    byte parent = stream.readByte();
                    offset += 3;
                    // The recorded position is that of the length field, which loadNextSound skips
                    // forward to. Sharing slots get a position too but have no data there.
                    clipOffsets[slot] = offset;
                    if (parent == -1) {
                        int length = stream.readUnsignedShort();
                        stream.skipBytes(length);
                        offset += 2 + length;
                    } else {
                        soundClips[slot] = soundClips[parent];
                    }
                    groupParents[slot] = parent;
                }
            }
            stream.close();
        } catch (Exception e) {}
        // Reached even when reading stopped part way, for example with a count above 10 or a
        // truncated stream; slots read so far are kept.
        soundTableLoaded = true;
    }

    public static final int countPendingSounds() {
        // Starts at 1 for the final step of loadNextSound, which also increments counters[1]; each
        // needed slot still without data adds one. With three such slots the result is 4: three
        // loads plus the finish.
        int n = 1;
        for (int slot = 0; slot < 10; slot++) {
            if (isSoundReady(slot)) {
                for (int j = slot + 1; j < 10; j++) {
                    if (groupParents[j] == slot && soundClips[j] != null) {
                        soundClips[slot] = soundClips[j];
                        break;
                    }
                }
                if (soundClips[slot] == null) {
                    n++;
                }
            } else {
                // Slots not needed now lose their data, together with every slot sharing it.
                clearSoundSlot(slot);
                for (int j = slot + 1; j < 10; j++) {
                    if (groupParents[j] == slot) {
                        clearSoundSlot(j);
                    }
                }
            }
        }
        return n;
    }

    public static final void openAudioStream() {
        if (loaderStream == null) {
            loaderStream = new DataInputStream(midlet.getClass().getResourceAsStream("/audio"));
            streamPos = 0;
            loadIndex = 0;
        }
    }

    public static final boolean loadNextSound() {
        if (loadIndex < 10) {
            try {
                // At most one slot is loaded per call so loading can be spread over several calls.
                // The stream only moves forward, so clipOffsets must grow with the slot index;
                // streamPos holds the current stream position.
                if (isSoundReady(loadIndex) && soundClips[loadIndex] == null) {
                    loaderStream.skipBytes(clipOffsets[loadIndex] - streamPos);
                    int length = loaderStream.readUnsignedShort();
                    soundClips[loadIndex] = readBlock(loaderStream, length);
                    streamPos = clipOffsets[loadIndex] + 2 + length;
                    counters[1]++;
                }
                loadIndex++;
            } catch (Exception e) {}
        }
        // After the last slot, owning slots whose flags miss resourceMask are dropped, and wanted
        // sharing slots are pointed at their parent's data.
        if (loadIndex == 10) {
            closeAudioStream();
            for (int slot = 9; slot >= 0; slot--) {
                if ((getFrameCell(7, slot, 0) & resourceMask) == 0) {
                    if (groupParents[slot] == -1) {
                        clearSoundSlot(slot);
                    }
                } else if (groupParents[slot] >= 0) {
                    soundClips[slot] = soundClips[groupParents[slot]];
                }
            }
            counters[1]++;
            return true;
        }
        return false;
    }

    public static final Object getSoundData(int slot) {
        return soundClips[slot];
    }

    public static final void clearSoundSlot(int slot) {
        soundClips[slot] = null;
    }

    public static final void saveSoundState() {
        // With nothing loaded and nothing playing only the suspended flag needs setting.
        if (!soundTableLoaded && currentSound == -1) {
            soundSuspended = true;
            return;
        }
        int sound = currentSound;
        Object player = currentPlayer;
        clearPendingSound();
        // The sound and player were read before clearPendingSound reset them; that sound becomes
        // the one resumed later.
        releasePlayer(sound, player);
        if (sound != -1) {
            pendingSound = sound;
        }
        soundSuspended = true;
    }

    public static final void restoreSoundState() {
        if (!soundTableLoaded) {
            soundSuspended = false;
            return;
        }
        // Saving first releases any current player before the sounds are reloaded.
        if (!soundSuspended) {
            saveSoundState();
        }
        loadSound();
        // soundSuspended must be cleared before playTrack, which would otherwise only remember the sound.
        soundSuspended = false;
        if (pendingSound != -1) {
            playTrack(pendingSound);
        }
        pendingSound = -1;
    }

    public static final void refreshSound() {
        if (currentSound == -1) {
            return;
        }
        if (isChannelOn(currentSound)) {
            // With the channel on, only a deferred sound is restarted; with it off, the player
            // stops but currentSound is kept.
            if (isDeferred(currentSound)) {
                int sound = currentSound;
                clearPendingSound();
                playTrack(sound);
                return;
            }
        } else if (currentPlayer != null) {
            stopPlayer(currentPlayer);
            currentPlayer = null;
        }
    }

    private static boolean isSoundReady(int slot) {
        // Only slots owning data can be soundActive. One is needed when its own flags, or those of any
        // slot sharing its data, have a bit in common with resourceMask.
        if (groupParents[slot] == -1) {
            if ((getFrameCell(7, slot, 0) & resourceMask) != 0) {
                return true;
            }
            for (int j = slot + 1; j < 10; j++) {
                if (groupParents[j] == slot && (getFrameCell(7, j, 0) & resourceMask) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void closeAudioStream() {
        if (loaderStream != null) {
            try {
                loaderStream.close();
            } catch (Exception e) {}
            loaderStream = null;
        }
    }

    private static final boolean isCurrentSound(int slot) {
        if (currentSound == slot && currentPlayer != null) {
            // A deferred sound counts as current even without a soundActive player.
            if (isDeferred(slot)) {
                return true;
            }
            if (isPlayerReady(currentPlayer)) {
                return true;
            }
        }
        return false;
    }









    private static Object playerInstance;

    // result codes of the string check
    private static int codeOverflow = 1;
    private static int codeInvalid = 2;
    private static int codeMissing = 3;

    // report of runChecks: the failed "id:code" pairs, empty when all pass, null when hidden
    private static String checkReport;








    public static int[] extraGroups;

    private static boolean stringsDone;

    private static boolean imagesDone;

    private static boolean soundsDone;

    private static boolean eventsDone;

    private static long loaderStartTime;

    private static boolean initialized;
    private static byte[] pixels;
    private static byte[][] tileRows;
    private static byte[][] glyphMapB;
    private static short[][] glyphRangesB;
    private static short[][] fontExtraRanges;

    public static String currentText;


    private static long frameStartNanos;

    private static long lastFrameMillis;

    private static long elapsedMillis;

    private static long keyBits;

    public static int[] frameColumns;

    private static int bitPos;

    public static int cursorRow;



    public static int[] attackTimer;
    public static int fadeStep;


    private static final boolean isChannelOn(int slot) {
        if (!isVolumeOn()) {
            return false;
        }
        if (isLooping(slot)) {
            // Looping channels follow soundActive and the others follow musicEnabled. Both need the
            // volume on.
            return soundActive;
        } else {
            return musicEnabled;
        }
    }


    public static void restart() {
        loadSoundTable();
    }

    public static Object readBlock(DataInputStream stream, int length) {
        try {
            byte[] data = new byte[length];
            readFullyInto(stream, data, 0, length);
            return data;
        } catch (Exception e) {
            // A short or failed read yields null.
            return null;
        }
    }

    public final Object startPlayer(int idx) {
        Player p = createPlayer(idx);
        if (p != null) {
            try {
                // The MIDlet hears the player's events in playerUpdate.
                p.addPlayerListener(this);
                p.start();
            } catch (Exception ex) {
            }
        }
        return p;
    }

    public static void stopPlayer(Object player) {
        Player p = (Player) player;
        // An exception in any step skips the steps after it.
        try {
            p.stop();
            p.deallocate();
            p.close();
        } catch (Exception ex) {
        }
    }

    /**
     * All slots in a group share one array, so the parent and all later members are cleared
     * together.
     */
    public static void releasePlayer(int slot, Object player) {
        if (slot != -1) {
            int parent = groupParents[slot];
            if (parent == -1) {
                parent = slot;
            }
            clearSoundSlot(parent);
            for (int idx = parent + 1; idx < 10; idx++) {
                if (groupParents[idx] == parent) {
                    clearSoundSlot(idx);
                }
            }
        }
        if (player != null) {
            try {
                ((Player) player).close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads the group parent's clip, whose data every member shares. Members always have higher
     * indices than their parent. The parent slot is cleared again if the current flags do not need
     * it.
     */
    public static void loadSound() {

        if (pendingSound == -1) {
            return;
        }

        DataInputStream stream = null;

        try {

            InputStream st;
            if ((st = midlet.getClass().getResourceAsStream("/audio")) == null) {
                return;
            }

            stream = new DataInputStream(st);

            int parent = groupParents[pendingSound];
            if (parent == -1) {
                parent = pendingSound;
            }

            // seek to the correct "sound" chunk
            stream.skipBytes(clipOffsets[parent]);
            soundClips[parent] = readBlock(stream, stream.readUnsignedShort());

            for (int i = 9; i > parent; i--) {
                if (groupParents[i] != parent) {
                    continue;
                }
                if ((getFrameCell(7, i, 0) & resourceMask) == 0) {
                    continue;
                }
                soundClips[i] = soundClips[parent];
            }

            if ((getFrameCell(7, parent, 0) & resourceMask) != 0) {
            } else {
                clearSoundSlot(parent);
            }
            stream.close();
        } catch (Exception ex) {
        }

        // A sound for which isDeferred is true stays pending.
        if (pendingSound == -1 || isDeferred(pendingSound)) {
        } else {
            pendingSound = -1;
        }
    }

    public static boolean isPlayerReady(Object player) {
        Player p = (Player) player;
        if (p.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public final void playerUpdate(Player p, String event, Object eventData) {
        if ("deviceAvailable".equals(event)) {
            refreshSound();
        } else if ("deviceUnavailable".equals(event)) {
            try {
                // Blocks the listener thread for 2 seconds before refreshing.
                Thread.sleep(2000L);
            } catch (Exception ex) {
            }
            // refresh the sound device
            refreshSound();
        }
    }

    private static Player createPlayer(int idx) {
        Player p = null;
        try {
            // get the MIDI data of the sound
            byte[] midi = (byte[]) getSoundData(idx);
            ByteArrayInputStream bais;
            p = Manager.createPlayer(bais = new ByteArrayInputStream(midi), "audio/midi");
            bais.close();
            // Sounds for which isDeferred is true loop, with -1 meaning until stopped.
            setLooping(p, isDeferred(idx));
            p.setMediaTime(0L);
        } catch (Exception ex) {
        }
        return p;
    }

    private static void setLooping(Player p, boolean on) {
        p.setLoopCount(on ? -1 : 1);
    }

    public static final String getString(int idx) {
        if (idx < 0) {
            return null;
        } else {
            return labels[idx];
        }
    }

    public static final String getStringAt(int idx) {
        // These strings start at entry 12.
        return labels[12 + idx];
    }

    /**
     * Name of the string-table resource of the current language: its code, e.g. "en".
     */
    public static final String getResourcePath() {
        return getCurrentLang();
    }

    /**
     * Header layout: 3 skipped bytes, a ushort count, then for each entry a ushort id, a ushort
     * size and size bytes. stringOffsets[id] gets the offset of the size field. The smallest offset is
     * 7, so 0 marks an absent id. Ids must be below 239.
     */
    public static final void loadEntryTable() {

        try {
            DataInputStream stream = new DataInputStream(
                    midlet.getClass().getResourceAsStream("/" + getResourcePath()));
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();

            // the number of strings
            int count = stream.readUnsignedShort();

            // read header table
            int offset = 5;

            for (int idx = 0; idx < count; idx++) {

                // read an ID
                int id = stream.readUnsignedShort();
                offset += 2; // shift the offset by the bytes read

                // store the offset of ID
                stringOffsets[id] = offset;

                // read how big is the string (+2 - size field)
                int size = stream.readUnsignedShort();
                stream.skipBytes(size);

                // update file pointer
                offset += 2 + size;
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns how many needed strings are present but not yet loaded. It also frees strings that
     * the current flags do not need.
     */
    public static final int countPendingStrings() {
        // counts the strings still to be read and drops the ones not needed now
        int pendingCount = 0;
        for (int idx = 0; idx < 239; idx++) {
            if ((getFrameCell(5, idx, 0) & resourceMask) != 0) {
                if (labels[idx] == null) {
                    if (stringOffsets[idx] != 0) {
                        ++pendingCount;
                    }
                }
            } else {
                labels[idx] = null;
            }
        }
        return pendingCount;
    }

    public static final void openStringStream() {
        if (loaderStream == null) {
            loaderStream = new DataInputStream(midlet.getClass()
                            .getResourceAsStream("/" + getResourcePath()));
            streamPos = 0;
            loadIndex = -1;
            advanceIndex();
        }
    }

    public static final boolean readNextString() {

        boolean finished = false;
        while (loadIndex < 239 && !finished) {
            try {
                // This only skips forward, so entries must appear in ascending id order. A
                // negative count skips nothing.
                loaderStream.skipBytes(stringOffsets[loadIndex] - streamPos);
                // 2 bytes of size
                int length = loaderStream.readUnsignedShort();
                if (labels[loadIndex] == null) {
                    // readUTF reads its own two-byte length from inside the counted size, so streamPos
                    // lands at offset + 2 + length either way.
                    labels[loadIndex] = loaderStream.readUTF();
                    counters[1]++;
                    // One new string per call, so loading spreads over frames.
                    finished = true;
                } else {
                    loaderStream.skipBytes(length);
                }
                streamPos = stringOffsets[loadIndex] + 2 + length;
                // advance to the next string
                advanceIndex();
            } catch (Exception err) {
                // A failed read skips the entry, so a broken stream still reaches the end.
                advanceIndex();
            }
        }

        // Nulling the stream lets the next openStringStream restart from offset 0.
        if (loadIndex == 239) {
            try {
                loaderStream.close();
            } catch (Exception ex) {
            }
            loaderStream = null;
            return true;
        } else {
            return false;
        }
    }

    // checks every string listed in "/$check" against its size limits and keeps a report
    public static final void runChecks() {
        // A second call clears the report, so calls alternate between checking and hiding.
        if (checkReport != null) {
            checkReport = null;
            markDirty(true);
            return;
        }
        int savedFlags = resourceMask;
        // With all bits set, every string counts as needed, so the check sees the whole table.
        // Restoring the mask and reloading then drops the strings it does not need.
        resourceMask = -1;
        countPendingStrings();
        openStringStream();
        while (!readNextString()) {
        }
        StringBuffer report = new StringBuffer();
        try {
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/$check"));
            // Record layout: short id (-1 ends the list), ushort max width, ushort max height,
            // ubyte main font, ubyte alt font, and a byte mode. Mode 1 checks wrapped lines and
            // mode 2 a single line. The report holds "id:code" pairs joined by ", ".
            for (short id = stream.readShort(); id != -1; id = stream.readShort()) {
                int maxWidth = stream.readUnsignedShort();
                int maxHeight = stream.readUnsignedShort();
                int mainFont = stream.readUnsignedByte();
                int altFont = stream.readUnsignedByte();
                byte mode = stream.readByte();
                boolean wrapped = mode == 1;
                String text;
                int result;
                // checkRule takes the alt font before the main font.
                if ((text = getString(id)) != null && (result = checkRule(text, maxWidth, maxHeight,
                        altFont, mainFont, wrapped, mode == 2)) != 0) {
                    if (report.length() != 0) {
                        report.append(", ");
                    }
                    report.append(id);
                    report.append(':');
                    report.append(result);
                }
            }
            stream.close();
            System.gc();
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
        resourceMask = savedFlags;
        countPendingStrings();
        openStringStream();
        while (!readNextString()) {
        }
        checkReport = report.toString();
    }

    // red screen with the failed strings, or a green half screen when all passed
    public static final void paintCheckReport(Graphics g, int width, int height) {
        if (checkReport != null) {
            if (checkReport.length() > 0) {
                g.setColor(0xFF0000);
                fillRect(g, 0, 0, width, height);
                g.setColor(0xFFFFFF);
                int length = checkReport.length();
                Font font = g.getFont();
                int pos = 0;
                int line = 0;
                int lineHeight = font.getHeight();
                // fitLength always advances pos, so this loop ends.
                while (pos < length) {
                    int count = fitLength(font, width, checkReport, pos);
                    g.drawSubstring(checkReport, pos, count, 0, line * lineHeight, 0);
                    pos += count;
                    line++;
                }
                return;
            }
            // An empty report means every string passed. A null report draws nothing.
            g.setColor(0x00FF00);
            fillRect(g, 0, 0, width, height >> 1);
        }
    }

    // number of characters from start that fit in width, broken at spaces
    private static int fitLength(Font font, int width, String text, int start) {
        int length = text.length();
        int count = length - start;
        int space = text.indexOf(' ', start);
        if (space < 0) {
            return count;
        }
        // If the first word is already as wide as width, the loop never runs and the whole
        // remainder is returned. Any result is at least one character.
        while (font.substringWidth(text, start, space - start) < width && space < length) {
            count = space - start + 1;
            space = text.indexOf(' ', space + 1);
            if (space < 0) {
                space = length;
                if (font.substringWidth(text, start, space - start) < width) {
                    return length - start;
                }
            }
        }
        return count;
    }


    // skips to the next string that is needed and present in the resource
    private static void advanceIndex() {
        loadIndex++;
        // Skips ids outside the current flags and ids with offset 0.
        while (loadIndex < 239 && (((getFrameCell(5, loadIndex, 0) & resourceMask) == 0) || (stringOffsets[loadIndex] == 0))) {
            loadIndex++;
        }
    }

    /**
     * Returns 0 on a pass. codeOverflow (1) means a limit is exceeded. codeInvalid (2) means a
     * type-1 font lacks a glyph. codeMissing (3) means a wrapped line breaks after a
     * non-separator. A zero maxWidth or maxHeight disables that limit in the unwrapped case.
     */
    private static final int checkRule(String text, int maxWidth, int maxHeight, int altFont, int mainFont, boolean wrapped,
                                       boolean singleLine) {
        int lineHeight;
        if ((getFontType(mainFont) == 1) && hasMissingGlyph(text, mainFont)) {
            return codeInvalid;
        }
        if ((getFontType(altFont) == 1) && hasMissingGlyph(text, altFont)) {
            return codeInvalid;
        }
        int measured = getFontBaseline(mainFont);
        int fontHeight = measured;
        if (wrapped) {
            return breaksAfterSeparators(text, maxWidth, altFont, mainFont)
                    ? (measureLines(maxWidth, maxHeight, text, altFont, mainFont) > maxHeight ? codeOverflow
                    : 0) : codeMissing;
        }
        if (singleLine) {
            return breaksAfterSeparators(text, maxWidth, altFont, mainFont)
                    ? (measured > maxHeight ? codeOverflow
                    : 0) : codeMissing;
        }
        if (getFontType(mainFont) == 1) {
            lineHeight = getFontAdvance(mainFont);
        } else {
            lineHeight = fontHeight;
        }
        measured = measureText(mainFont, text);
        // In this case a zero limit disables its check.
        return ((measured > maxWidth) && (maxWidth > 0)) || ((lineHeight > maxHeight) && (maxHeight > 0))
                ? codeOverflow
                : 0;
    }


    // checks that every line break falls after a separator character

    private static final boolean breaksAfterSeparators(String text, int maxWidth, int altFont, int mainFont) {
        // The last line is exempt. If no character fits on a line, the check stops and passes.
        int lineStart = 0;
        int lineFont = -1;
        int textLength = text.length();
        do {
            if (lineStart >= textLength) {
                break;
            }
            lineFont = selectFont(lineFont, text, lineStart, altFont, mainFont);
            int lineChars = measureLine(lineFont, maxWidth, text, lineStart);
            if (lineChars != 0) {
                lineStart += lineChars;
                if (lineStart >= textLength) {
                    break;
                }
                char c = text.charAt(lineStart - 1);
                if (c != ' ' && c != '-' && c != '_' && c != '|') {
                    return false;
                }
            } else {
                return true;
            }
        } while (true);
        return true;
    }

    /**
     * Turns each backslash-u escape plus four hex digits into one char. prevEnd -2 means no escape
     * was seen. A null input gives "". Fewer than four characters after an escape throw.
     */
    public static final String decodeUnicodeEscapes(String s) {
        StringBuffer sb = new StringBuffer();
        if (s != null) {
            int prevEnd = -2;
            int idx = s.indexOf("\\u");
            int textStart = prevEnd;
            // textStart is where the text after the previous escape starts, six characters past it.
            for (int len = s.length(); idx < len && idx >= 0; textStart = prevEnd + 6) {
                if (idx > 0) {
                    sb.append(s.substring(prevEnd >= 0 ? textStart : 0, idx));
                }
                String code = s.substring(idx + 2, idx + 6);
                sb.append(parseHexChar(code));
                prevEnd = idx;
                idx = s.indexOf("\\u", idx + 1);
            }
            if (prevEnd >= 0) {
                sb.append(s.substring(textStart));
            } else if (prevEnd == -2) {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    public static final String parseHexChar(String hex) {
        return String.valueOf((char) Integer.parseInt(hex.trim(), 16));
    }

    public static final int normalizeAngle(int angle) {
        if (angle < 0) {
            // Example: -30 becomes 330. -360 becomes 360, which the next check folds to 0, so that
            // check is not an else.
            angle = 360 + angle % 360;
        }
        if (angle >= 360) {
            angle %= 360;
        }
        return angle;
    }

    public static final int signum(int value) {
        if (value == 0) {
            return 0;
        }
        if (value < 0) {
            return -1;
        }
        return 1;
    }

    public static final int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    public static final int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    /**
     * Bit-by-bit integer square root, rounded down. bit starts at 2^28, the highest power of four
     * an int holds, and drops two bits per step. Example: isqrt(10) is 3 and isqrt(16) is 4. A
     * negative input returns 0 because no trial value ever fits.
     */
    public static final int isqrt(int val) {
        int result = 0;
        for (int bit = 0x10000000; bit != 0; bit >>= 2) {
            int trial = result + bit;
            result >>= 1;
            if (trial <= val) {
                val -= trial;
                result += bit;
            }
        }
        return result;
    }

    /**
     * Scales value by the table entry for angle, mirroring the 0..90 table into all four
     * quadrants, so the result follows a sine curve of the angle. The final shift by 16 reads
     * entries as fixed point with 65536 as one. Example: entry 32768 and value 100 give 50.
     */
    public static final int sinScaled(int angle, int value) {
        angle %= 360;
        int scaled = 0;
        if (angle < 0) {
            angle = 360 + angle;
        }
        // Indices stay within 0..90 in every quadrant: 90 reads entry 90, 180 reads entry 0 and
        // 270 reads entry 90.
        switch (angle / 90) {
            case 0: {
                scaled = sineTable[angle];
                break;
            }
            case 1: {
                scaled = sineTable[180 - angle];
                break;
            }
            case 2: {
                scaled = -sineTable[angle - 180];
                break;
            }
            case 3: {
                scaled = -sineTable[360 - angle];
                break;
            }
        }
        // The long product keeps the multiplication from overflowing an int before the shift.
        return (int) ((long) scaled * (long) value >> 16);
    }

    public static final int randomBelow(int value) {
        // value must be positive; 0 makes the remainder throw ArithmeticException.
        int r = Cursor.nextRandom();
        if (r < 0) {
            r = -r;
        }
        return r % value;
    }

    public static final void replacePlaceholders(StringBuffer sb, int ownerId, String replacement) {
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) != '{') {
                continue;
            }
            int num = 0;
            int j = i + 1;
            // A token holds at most two digits. With three digits, j reaches i + 4 before the
            // closing character is checked.
            while (j < i + 4 && j < sb.length()) {
                int digit = (sb.charAt(j) - 0x30);
                if ((digit >= 0) && (digit < 10)) {
                    num = num * 10 + digit;
                    j++;
                } else {
                    if ((digit == 77) && (num == ownerId)) {
                        j++;
                        sb.delete(i, j);
                        sb.insert(i, replacement);
                        // Jumping past the inserted text stops a replacement that contains a token
                        // from expanding again. With an empty replacement, the same position is
                        // rechecked.
                        i += replacement.length() - 1;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the field at index between delim characters, or null when the fields run out.
     * Example: "ab;cd", 1, ';' gives "cd".
     */
    public static final String splitPart(String text, int index, char delim) {
        int length = text.length();
        int fieldStart = 0;
        while (fieldStart < length) {
            int eol = text.indexOf(delim, fieldStart);
            if (eol == -1) {
                eol = length;
            }
            if (index == 0) {
                return text.substring(fieldStart, eol);
            }
            index--;
            fieldStart = eol + 1;
        }
        return null;
    }

    public static final int bitCount(int mask) {
        int count = 0;
        // The loop runs 32 times, and bit becomes 0 after bit 31. The sign bit counts too, so -1
        // gives 32.
        for (int bit = 1; bit != 0; bit <<= 1) {
            if ((mask & bit) != 0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Sets bit 8 for dx < 0, 2 for dx > 0, 1 for dy < 0 and 4 for dy > 0. A zero axis sets neither
     * of its bits.
     */
    public static final int signFlags(int dx, int dy) {
        int flags = 0;
        if (dx < 0) {
            flags = 8;
        } else if (dx > 0) {
            flags = 2;
        }
        if (dy < 0) {
            flags |= 1;
        } else if (dy > 0) {
            flags |= 4;
        }
        return flags;
    }

    public static final int dominantMask(int dx, int dy) {
        int signs = signFlags(dx, dy);
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;
        // Keeps only bits 8|2 when |dx| >= |dy|, so ties go horizontal. Otherwise it keeps only
        // bits 1|4.
        return absDx >= absDy ? (signs & 0xa) : (signs & 0x5);
    }

    public static final int horizontalDir(int mask) {
        int dx = 0;
        dx += (mask & 2) == 0 ? 0 : 1;
        // A mask with both 2 and 8 gives 0.
        dx += (mask & 8) == 0 ? 0 : -1;
        return dx;
    }

    public static final int verticalDir(int mask) {
        int dy = 0;
        dy += (mask & 4) == 0 ? 0 : 1;
        dy += (mask & 1) == 0 ? 0 : -1;
        return dy;
    }

    /**
     * Packs sinScaled(angle + 90, value) in the high int and -sinScaled(angle, value) in the low
     * int. angleFromPacked splits them the same way.
     */
    public static long packVector(int angle, int value) {
        long x = ((long) sinScaled(angle + 90, value)) << 32;
        // The mask stops a negative y from sign-extending over the x half.
        long y = (-sinScaled(angle, value)) & 0xffffffffL;
        return x | y;
    }

    public static final int angleFromPacked(long packed) {
        // A zero vector has no direction.
        if (packed == 0L) {
            return 0;
        }
        int x = (int) (packed >> 32);
        int y = (int) (packed);
        int absY = y >= 0 ? y : -y;
        int base;
        if (x >= 0) {
            base = 45 - atanLookup(divFixed(x - absY, x + absY));
        } else {
            base = 135 - atanLookup(divFixed(x + absY, absY - x));
        }
        if (y < 0) {
            base = 360 - base;
        }
        return base;
    }

    /**
     * Degrees, -45..45, of the angle whose tangent is ratio in 12-bit fixed point (-4096..4096),
     * from atan(r) ~ 45r + 15.64r(1 - |r|) degrees, within half a degree; 2048 (0.5) gives 26.
     */
    public static final int atanLookup(int ratio) {
        int abs = ratio < 0 ? -ratio : ratio;
        return (ratio * 45 + mulFixed(ratio, 4096 - abs) * 1564 / 100 + 2048) >> 12;
    }

    public static final boolean isAvailable(int flags) {
        return updateState(flags, null, true, false);
    }

    public static final int getFeatureMask() {
        return resourceMask;
    }

    public static final void requestRefresh() {
        refreshRequested = true;
    }

    public static final int loadResource(String name) {
        int bytes = 0;
        try {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(name));
            // This is a single read. It may return fewer bytes than the resource holds, -1 for an
            // empty resource, and 0 if opening fails.
            bytes = in.read(dataBuffer);
            in.close();
        } catch (Exception e) {
        }
        return bytes;
    }

    /**
     * Chunks are a ushort size plus bytes, after an optional 3-byte header, and size 0 ends the
     * list. Returns the length of the chunk at chunkIndex, or 0 when the list ends first.
     */
    public static final int loadResourceChunk(String name, int chunkIndex, boolean skipHeader) {
        int len = 0;
        DataInputStream in = null;
        try {
            in = new DataInputStream(midlet.getClass().getResourceAsStream(name));
            if (skipHeader) {
                in.skipBytes(3);
            }
            int count = in.readUnsignedShort();
            len = count;
            for (int i = 0; count > 0; i++, len = count = in.readUnsignedShort()) {
                if (i == chunkIndex) {
                    in.readFully(dataBuffer, 0, count);
                    break;
                }
                in.skipBytes(count);
            }
            in.close();
        } catch (Exception e) {
        }
        return len;
    }

    public static final int readFullyInto(DataInputStream in, byte[] buffer, int offset, int length)
            throws Exception {
        in.readFully(buffer, offset, length);
        return length;
    }

    private static final boolean arraysDiffer(int[] a, int[] b) {
        // Two nulls are equal; one null differs.
        if (a == null || b == null) {
            if (a == null && b == null) {
                return false;
            }
            return true;
        }
        if (a.length != b.length) {
            return true;
        }
        for (int i = a.length - 1; i >= 0; --i) {
            if (a[i] != b[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when every loader stage is done and 1000 units of Cursor.now() have
     * passed since the first call. It then clears initialized, so the next call starts over.
     * counters[0] holds the total work and counters[1] the items done. A changed mask, a changed
     * extra group list or requestRefresh recounts the pending work.
     */
    private static final boolean updateState(int flags, int[] extraGroupIds, boolean limited,
                                             boolean allowCollect) {
        // In debug mode loading never reports done.
        if (isDebugMode()) {
            counters[0] = 1;
            counters[1] = 0;
            return false;
        }
        long now = Cursor.now();
        if (!initialized) {
            loaderStartTime = now;
            int pending = countPendingBits(flags);
            eventsDone = pending == 0;
            if (!eventsDone) {
                counters[0] = pending;
                counters[1] = 0;
            }
            initialized = true;
            // The first call only counts the work.
            return false;
        }
        // The extra group lists are compared by content, but the reference is what gets stored.
        if (!refreshRequested && flags == AppTHQDAHC.resourceMask && !arraysDiffer(extraGroupIds, extraGroups)) {
            if (!stringsDone || !imagesDone || !soundsDone || !eventsDone) {
                // Without limited, the condition stops after one advanceLoader step. With limited,
                // steps repeat until frameDelay units of Cursor.now() have passed or nothing
                // is left.
                while (advanceLoader() && limited && Cursor.now() - now < frameDelay) {
                    // burn cycles until the frame budget is exhausted
                }
                return false;
            }
            if (now - loaderStartTime < 1000L) {
                return false;
            }
            initialized = false;
            return true;
        }
        refreshRequested = false;
        AppTHQDAHC.resourceMask = flags;
        extraGroups = extraGroupIds;
        if (eventsDone) {
            counters[0] = 0;
            counters[1] = 0;
        }
        int images = countPendingImages();
        imagesDone = images == 0;
        int sounds = countPendingSounds();
        soundsDone = sounds == 0;
        int strings = countPendingStrings();
        stringsDone = strings == 0;
        counters[0] = counters[0] + images + sounds + strings;
        if (allowCollect) {
            System.gc();
        }
        return false;
    }

    /**
     * Finishes the stages in a fixed order: images, then sounds, then strings, then events. Each
     * call does one step and returns false once all are done.
     */
    private static boolean advanceLoader() {
        if (!imagesDone) {
            imagesDone = finishImageLoading();
            return true;
        }
        if (!soundsDone) {
            openAudioStream();
            soundsDone = loadNextSound();
            return true;
        }
        if (!stringsDone) {
            openStringStream();
            stringsDone = readNextString();
            return true;
        }
        if (!eventsDone) {
            eventsDone = midlet.processEvents();
            return true;
        }
        return false;
    }

    public static final void paintSprite(Graphics g, int id, int x, int y) {
        paintSpriteAt(g, id, x, y, 0);
    }

    public static final void paintSpriteAt(Graphics g, int id, int x, int y, int frame) {
        drawPart(g, id, frameData[id], x, y, frame);
    }

    public static final void paintSpriteAnchored(Graphics g, int id, int x, int y, int w, int h,
                                                 int frame) {
        byte[] sprite = frameData[id];
        byte flags = sprite[2];
        // Flag 8 shifts x by the full w and flag 1 by half of it; flags 32 and 2 do the same for
        // y. Example: w 20 with flag 1 adds 10.
        if ((flags & 8) > 0) {
            x += w;
        } else if ((flags & 1) > 0) {
            x += w >> 1;
        }
        if ((flags & 32) > 0) {
            y += h;
        } else if ((flags & 2) > 0) {
            y += h >> 1;
        }
        drawPart(g, id, sprite, x, y, frame);
    }

    public static final boolean hasSprite(int id) {
        return frameData[id] != null;
    }





	private static final byte[] buffer = new byte[10];
	private static boolean enabled = true;
	private static boolean paused4;


	private static byte[][] imageSlotInfo;
	private static byte[][] imagePalettes;
	private static Image[] frameImages;
	private static int imageSlotCount;
	private static boolean groupPixelsUnread;
	private static int pixelWidth;
	private static int pixelHeight;
	private static boolean pixelsBuffered;
	private static byte[][] GLYPH_TILE_INDEX;
	private static short[][] GLYPH_RANGES;
	private static byte[][] GLYPH_TILE_INDEX2;
	private static short[][] GLYPH_RANGES2;
	private static byte[][] fontExtraWidths;
	public static String message;
	private static long startTime;
	private static long lastTime;

	public static int[][] layerTable;
	private static int step;
	private static short[] actorAngles;
	public static int currentStage;
	public static int itemCount2;
	private static long timestamp;

	private static int[] workTable;
	private static int[] auxTable;
	private static int[] tempTable;
	public static boolean busy;
	public static byte[] unitFacing;
	public static int itemCount;

	public static final int getPartWidth(int id) {
        return frameData[id][6] & 0xFF;
     }

    public static final int getPartHeight(int id) {
        return frameData[id][7] & 0xFF;
     }

    public static final Image getImage(int group, int slot) {
        return frameImages[getPartIndex(group, slot)];
     }

    public static final void loadOutfits() {
		DataInputStream stream = null;
		// Any exception ends loading silently, leaving the tables filled only up to that point.
		try {
			stream = new DataInputStream(midlet.getClass().getResourceAsStream("/outfits"));
			stream.skipBytes(3);
			imageSlotCount = stream.readUnsignedShort();
			imageSlotInfo = new byte[imageSlotCount][];
			slotNeeded = new byte[imageSlotCount];
			frameImages = new Image[imageSlotCount];

			// Image slot headers
			for (int slot = 0; slot < imageSlotCount; slot++) {
				// Bytes 2..4 come from the file: flags, then the big-endian group read by
				// getImageGroup. Bytes 0, 1 and 5 are filled from the group header below, which
				// must happen before decodeImage uses them.
				byte[] slotInfo = new byte[3 + 3];
				readFullyInto(stream, slotInfo, 2, 3);
				imageSlotInfo[slot] = slotInfo;
			}

            // Part groups
			int entryCount = stream.readUnsignedShort();
			for (int entry = 0; entry < entryCount; entry++) {
				byte[] header;
				readFullyInto(stream, header = new byte[9], 0, 9);

				int tileCount;
				byte[] tileList = new byte[(tileCount = stream.readByte() & 255) << 2];
				readFullyInto(stream, tileList, 0, tileCount << 2);
				int pairCount;
				byte[] pairList = new byte[(pairCount = stream.readUnsignedShort()) << 1];
				readFullyInto(stream, pairList, 0, pairCount << 1);
				// Block layout: 9 header bytes, the tile count at byte 9, four bytes per tile from
				// byte 10, a big-endian slot count, then two bytes per slot index. With 3 tiles
				// and 2 slots that is 10 + 12 + 2 + 4 = 28 bytes. getPartCount and getPartIndex
				// rely on this layout.
				byte[] frameBlock = new byte[10 + (tileCount << 2) + 2 + (pairCount << 1)];
				frameData[entry] = frameBlock;
				System.arraycopy(header, 0, frameBlock, 0, 9);
				frameBlock[9] = (byte) tileCount;
				System.arraycopy(tileList, 0, frameBlock, 10, tileCount << 2);
				frameBlock[10 + (tileCount << 2)] = (byte) (pairCount >> 8);
				frameBlock[10 + (tileCount << 2) + 1] = (byte) pairCount;
				System.arraycopy(pairList, 0, frameBlock, 10 + (tileCount << 2) + 2, pairCount << 1);
				int imageCount = getPartCount(entry);

				// Copy the group's settings into each of its image slots
				for (int part = 0; part < imageCount; part++) {
					int imageSlot = getPartIndex(entry, part);
					imageSlotInfo[imageSlot][0] = header[0];
					imageSlotInfo[imageSlot][1] = header[1];
					imageSlotInfo[imageSlot][5] = header[8];
				}
			}

			int sizeCount;
			imagePalettes = new byte[sizeCount = stream.readUnsignedShort()][];
			for (int slot = 0; slot < sizeCount; slot++) {
				// Palette, three bytes per entry
				byte[] chunk;
				// A count of 16 reads 48 bytes.
				readFullyInto(stream, chunk = new byte[stream.readUnsignedShort() * 3], 0, chunk.length);
				imagePalettes[slot] = chunk;
			}

			stream.close();
		} catch (Exception ex) {
			try { stream.close(); } catch (Exception closeError) { }
		}
	}

	public static final int countPendingImages() {
		int count = 0;

        // Clear slotNeeded
		for (int n = 0; n < imageSlotCount; n++) {
			slotNeeded[n] = 0;
        }

        // Mark the image slots of all needed groups
		for (int group = 0; group < 83; group++) {
			if (isNeeded(group)) {
				int partCount = getPartCount(group);
				for (int p = 0; p < partCount; p++) {
					slotNeeded[getPartIndex(group, p)] = 1;
                }
            }
        }

		// Slots not needed drop their image. The count is the needed slots still without one.
		for (int n = 0; n < imageSlotCount; n++) {
			if (slotNeeded[n] == 0)  {
				// Release images that are no longer needed
				frameImages[n] = null;
			} else if (frameImages[n] == null) {
				count++;
            }
        }

        // Restart loading from the first slot
		loadIndex = 0;
		// Restarting at slot 0 with this flag set makes the next pass treat the first group's
		// pixel block as unread.
		groupPixelsUnread = true;

		return count;
     }

	public static final boolean finishImageLoading() {
		// Decodes at most one image per call, so loading can be spread over frames. Returns true
		// once every slot has been walked and the stream is closed.
		for (boolean loaded = false; loadIndex < imageSlotCount && !loaded;) {
			loaded = loadNextImageEntry();
		}

		if (loadIndex == imageSlotCount) {
			try {
				loaderStream.close();
			} catch (Exception e) {
			}
			loaderStream = null;

			return true;
		}

		return false;
	}

	public static byte[] transformPixels(byte[] src, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int mode) {
		if (mode == 0) {
			// Mode 0 returns src itself, not a copy.
			return src;
		}

        // Rotate the image when required
		byte[] dst;
		dst = new byte[srcWidth * srcHeight];
		// The low two bits rotate by quarter turns. For 1 and 3, pass dstWidth = srcHeight and
		// dstHeight = srcWidth. With a 2-wide, 3-high source, mode 1 moves the top-left pixel to
		// (2-0-1)*3+0 = 3, the bottom-left of the 3x2 result, a counter-clockwise turn. Mode 3
		// moves it to the top-right.
		switch (mode & 3) {
		case 1:
			for (int row = 0; row < srcHeight; row++) {
				for (int col = 0; col < srcWidth; col++) {
					// row = Y, col = X
					dst[(dstHeight - col - 1) * dstWidth + row] =
					    src[row * srcWidth + col];
				}
			}
			break;

		case 2:
			for (int row = 0; row < srcHeight; row++) {
				for (int col = 0; col < srcWidth; col++) {
					dst[(srcHeight - row - 1) * srcWidth + (srcWidth - col - 1)] =
					    src[row * srcWidth + col];
				}
			}
			break;

		case 3:
			for (int row = 0; row < srcHeight; row++) {
				for (int col = 0; col < srcWidth; col++) {
					dst[col * dstWidth + (dstWidth - row - 1)] =
					    src[row * srcWidth + col];
				}
			}
			break;

		default:
			System.arraycopy(src, 0, dst, 0, srcWidth * srcHeight);
			break;
		}

		// Flip vertically when required
		if ((mode & 8) != 0) {
			// Flips run after rotation, vertical (bit 8) before horizontal (bit 4).
			int half = dstHeight >> 1;
			for (int col = 0; col < dstWidth; col++) {
				for (int row = 0; row < half; row++) {
					int idxA = row * dstWidth + col;
					int idxB = (dstHeight - row - 1) * dstWidth + col;
					byte tmp = dst[idxA];
					dst[idxA] = dst[idxB];
					dst[idxB] = tmp;
				}
			}
		}

		// Mirror horizontally when required
		if ((mode & 4) != 0) {
			int half = dstWidth >> 1;
			for (int row = 0; row < dstHeight; row++) {
				for (int col = 0; col < half; col++) {
					int idxA = row * dstWidth + col;
					int idxB = row * dstWidth + dstWidth - col - 1;
					byte tmp = dst[idxA];
					dst[idxA] = dst[idxB];
					dst[idxB] = tmp;
				}
			}
		}

		return dst;
	}

	private static boolean loadNextImageEntry() {
		boolean loaded = false;
		try {
			if (loaderStream == null) {
				loaderStream = new DataInputStream(midlet.getClass().getResourceAsStream("/images"));
				loaderStream.skipBytes(5);
			}

            // Compare group for current image with group from previous image
			int group = getImageGroup(loadIndex);
			if (loadIndex != 0 && group != getImageGroup(loadIndex - 1)) {
                // Changed group

				// The pixel buffer no longer holds this group's data
				pixelsBuffered = false;

				// Skip the previous group's data if it was never read
				if (groupPixelsUnread) {
                    // The previous group's pixel block was never read, so width*height bytes are
                    // skipped to keep the stream on the next group's block.
					loaderStream.skipBytes(readImageSize());
                }

                // The new group's data is still unread
				groupPixelsUnread = true;
            }

            // Check whether this group's pixels are already in the buffer
			boolean sibling = findLoadedSibling(group, loadIndex);

            // Decode the image if it is needed and not loaded yet
			if (slotNeeded[loadIndex] == 1 && frameImages[loadIndex] == null) {
				groupPixelsUnread = false;

                frameImages[loadIndex] = loadImage(sibling);
    			loaded = true;
            }
		} catch (Exception ex) {
		}
		// Advances even after an exception, so a failing slot is passed over rather than retried.
		loadIndex++;

		return loaded;
	}
 
    private static boolean isExtraGroup(int value) {
		if (extraGroups != null) {
            for (int n = extraGroups.length - 1; n >= 0; n--) {
				if (extraGroups[n] == value) {
					return true;
                }
            }
		}
		return false;
     }

    private static boolean isNeeded(int group) {
		// A group is needed when it has a sprite and either its flag mask meets resourceMask or it is
		// listed in extraGroups.
		if (hasSprite(group) && ((getFrameCell(6, group, 0) & resourceMask) != 0 || isExtraGroup(group))) {
			return true;
        }

		return false;
     }

	private static boolean findLoadedSibling(int group, int slot) {
		// Slots of one group share one pixel block. The buffer is reused only when it was filled
		// for this group and an earlier slot of the group already has an image.
		if (pixelsBuffered && slot > 0 && group == getImageGroup(slot - 1)) {
			// Found image in current group, so it is loaded
			if (frameImages[slot - 1] != null) {
				return true;
            }

			// Continue search
			return findLoadedSibling(group, slot - 1);
        }

		return false;
     }

    private static int getImageGroup(int slot) {
        byte[] data = imageSlotInfo[slot];
		return ((data[3] & 255) << 8) | (data[4] & 255);
    }

    private static int getPartCount(int group) {
        byte[] data = frameData[group];
        int offset = 10 + ((data[9] & 255) << 2);
        return ((data[offset    ] & 255) << 8)
			|   (data[offset + 1] & 255);
    }

    private static int getPartIndex(int group, int part) {
        byte[] data = frameData[group];
        int offset = 10 + ((data[9] & 255) << 2);
		// Part numbers wrap modulo the group's slot count, so part 6 of a 4-slot group reads entry
		// 2, at 10 + 4*tileCount + 2 + 2*2. A group with zero slots throws ArithmeticException
		// here.
		offset +=      2 + ((part % (((data[offset] & 255) << 8) | (data[offset + 1] & 255))) << 1);
		return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
     }

    private static int readImageSize() throws Exception {
		pixelWidth = AppTHQDAHC.loaderStream.readUnsignedShort();
		pixelHeight = AppTHQDAHC.loaderStream.readUnsignedShort();
		return pixelWidth * pixelHeight;
    }

	private static Image loadImage(boolean sibling) throws Exception {
		Image image = null;

        // Lazy-load image
		image = decodeImage(sibling);
		counters[1]++;

		return image;
	}
    
    private static final Image decodeImage(boolean sibling) throws Exception {
		byte[] data = imageSlotInfo[loadIndex];

        // Get image settings
		int width = ((data[0] & 255) << 8) | (data[1] & 255);
        int flags = data[2] & 255;
		if (!sibling) {
            pixelWidth = AppTHQDAHC.loaderStream.readUnsignedShort();
            pixelHeight = AppTHQDAHC.loaderStream.readUnsignedShort();
			pixelsBuffered = true;
            // Pixels are read into the shared dataBuffer array, overwriting what it held.
            pixels = dataBuffer;
            readFullyInto(loaderStream, pixels, 0, pixelWidth * pixelHeight);
        }
        byte[] palette = imagePalettes[width];
		Image image = null;
		// The byte is read unsigned, so only a zero builds the image. Otherwise null is returned
		// after the pixels have been consumed.
		if ((data[5] & 255) <= 0) {
            image =
			    AppTHQDAHC.createImage(pixels, pixelWidth, pixelHeight, palette, null, flags);
		}

		return image;
	}

	private static final void drawPart(Graphics g, int sprite, byte[] part, int x, int y, int frame) {
		x += part[4];
		y += part[5];
		final int w = part[6] & 0xFF;
		final int h = part[7] & 0xFF;
		final byte anchor = part[2];

		// number of animation frames
		final int partCount = (part[9] & 255);
		// non-zero: draw a layer instead
		int layer = (part[8] & 0xff);

		if (layer > 0) {
			drawLayer(layer, g, x, y, w, h, frame);
			return;
		}

		// 0x83 gives 30 ticks per frame and 0x05 gives 5. A value of 0 or 0x80 with frames present
		// divides by zero below.
		byte timeScale = part[3];
		int ticksPerFrame;

		// high bit scales the frame duration by ten
		if ((timeScale & 128) != 0) {
			ticksPerFrame = ((timeScale & 127) * 10);
		} else {
			ticksPerFrame = (timeScale & 127);
		}

		int imageSlot = frame;
		byte transform = 0;
		// Frame 47 at 10 ticks over 3 frames picks (47/10)%3 = 1, the entry at byte 14. Each entry
		// is slot, transform, dx, dy. With no frames, the frame argument itself is the image slot.
		if (partCount > 0) {
			// entry of the current animation frame
			int entry = 10 + (((frame / ticksPerFrame) % partCount) << 2);

			transform = part[entry + 1];
			x += part[entry + 2];
			y += part[entry + 3];
			imageSlot = part[entry] & 0xff;
        }
		Image base = null;

		boolean oversized = true;
		// Only blocks with fewer than two image slots can be oversized. A block is 10 + 4*frames +
		// 2 + 2*slots bytes, so this test holds once 2*slots exceeds 3.
		if (part.length > 10 + (partCount << 2) + 2 + 3) {
			oversized = false;
		} else {
			base = getImage(sprite, 0);
			int baseW = base.getWidth();
			int baseH = base.getHeight();
			// The cell path is taken only when the box is set and slot 0's image fits it in
			// neither orientation.
			if (w == 0 || h == 0 || (baseW <= w && baseH <= h) || (baseH <= w && baseW <= h)) {
				oversized = false;
			} else {
				oversized = true;
			}
		}

		// drawCell takes a top-left corner, so the Graphics anchor bits (8 right, 1 horizontal
		// centre, 32 bottom, 2 vertical centre) are applied by hand.
		if (oversized) {
			// apply the anchor to the cell's box
			if ((anchor & 8) > 0) {
				x -= w;
			} else if ((anchor & 1) > 0) {
				x -= (w >> 1);
			}
			if ((anchor & 32) > 0) {
				y -= h;
			} else if ((anchor & 2) > 0) {
				y -= (h >> 1);
			}

			drawCell(g, x, y, w, h, base, imageSlot, transform);
		} else {
			Image image = getImage(sprite, imageSlot);

			if (transform == 0) {
				// just put the image
				g.drawImage(image, x, y, anchor);
			} else {
				drawTransformedImage(g, image, x, y, anchor, transform);
			}
		}
	}

    public static final Font getDefaultFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
     }

	public static final int drawText(int fontId, String str, int x, int y, int anchor) {
		return drawStringAt(fontId, graphics, str, x, y, anchor);
     }

	public static final int drawTextObject(int fontId, Graphics gr, Object str,  int offset, int len,  int x, int y, int anchor) {
		// str may be a String or a char[]; offset and len pick the span.
		if (fontTable[fontId][0] == 1) {
            return drawRichText(fontId, gr, str, offset, len, x, y, anchor);
        }

        return drawPlainText(fontId, gr, str, offset, len,  x, y, anchor);
    }

	public static final int drawStringAt(int fontId, Graphics gr, String str, int x, int y, int anchor) {
		return drawTextObject(fontId, gr, str, 0, str.length(), x, y, anchor);
     }

    // Platform font of a font id that is not a sprite font; ids loadFonts gave none use the default.
    private static final Font getPlainFont(int fontId) {
        Font font = systemFonts[fontId];
        return font != null ? font : getDefaultFont();
    }

    /**
     * Draws a span of a font that is not a sprite font and returns its width. An alias (byte 1 is
     * 0) draws with the font in byte 2, as the metrics below do. Graphics.drawString takes no
     * VCENTER, so that becomes TOP half a line higher; a missing bit counts as TOP or LEFT, as in
     * drawRichText.
     */
    private static final int drawPlainText(int fontId, Graphics gr, Object str, int offset, int len, int x, int y, int anchor) {
        if (fontTable[fontId][1] == 0) {
            return drawTextObject(fontTable[fontId][2], gr, str, offset, len, x, y, anchor);
        }
        Font font = getPlainFont(fontId);
        String text = str instanceof String ? ((String) str).substring(offset, offset + len)
                : new String((char[]) str, offset, len);
        if ((anchor & 2) != 0) {
            y -= font.getHeight() >> 1;
            anchor &= ~2;
        }
        if ((anchor & 0x70) == 0) {
            anchor |= 16;
        }
        if ((anchor & 13) == 0) {
            anchor |= 4;
        }
        gr.setFont(font);
        // No caller or font record gives a text colour (sprite font glyphs carry their own), so the
        // text is white over a black pass 1 px down, as drawFrame shades; the colour is kept.
        int color = gr.getColor();
        gr.setColor(0);
        gr.drawString(text, x, y + 1, anchor);
        gr.setColor(0xFFFFFF);
        gr.drawString(text, x, y, anchor);
        gr.setColor(color);
        return measureChars(fontId, text, 0, len);
    }

    // Fixed-width font: count characters of the width in byte 5.
    private static final int getCharsWidth(int fontId, int count) {
        return fontTable[fontId][5] * count;
    }

    // Width of a span in the platform font; str is a String or a char[].
    private static final int measurePlainText(int fontId, Object str, int from, int length) {
        Font font = getPlainFont(fontId);
        if (str instanceof String) {
            return font.substringWidth((String) str, from, length);
        }
        return font.charsWidth((char[]) str, from, length);
    }

    public static final int getCharWidth(int fontId, char chr) {
		if (fontTable[fontId][0] == 1) {
            return getCharAdvance(fontId, chr);
        }

		// Byte 0 == 1 marks a sprite font. Otherwise byte 1 selects 0 for an alias to the font in
		// byte 2, 1 for a fixed width in byte 5, and anything else for the platform default. Alias
		// chains must end, or this recursion never returns.
		switch (fontTable[fontId][1]) {
			case 0:
				// delegate to the referenced font
				return getCharWidth(fontTable[fontId][2], chr);
			case 1:
				return fontTable[fontId][5];
			default:
				return getPlainFont(fontId).charWidth(chr);
        }
     }

    public static final int getCharOffset(int fontId, char chr) {
		if (fontTable[fontId][0] == 1) {
            return getCharSpacing(fontId, chr);
        }

		switch (fontTable[fontId][1]) {
			case 0:
				return getCharOffset(fontTable[fontId][2], chr);
			default:
				return 0;
        }
     }

    public static final int measureText(int fontId, Object str) {
		if (str instanceof String) {
            return measureChars(fontId, str, 0, ((String)str).length());
        }

		return measureChars(fontId, str, 0, ((char[])str).length);
     }

	public static final int measureChars(int fontId, Object str,  int from, int length) {
		if (fontTable[fontId][0] == 1) {
            return measureRichText(fontId, str, from, length);
        }

		switch (fontTable[fontId][1]) {
			case 0:
				return measureChars(fontTable[fontId][2], str, from, length);
			case 1:
				return getCharsWidth(fontId, length);
			default:
				return measurePlainText(fontId, str, from, length);
        }
     }
    
    public static final int getFontHeight(int fontId) {
			if (fontTable[fontId][0] == 1) {
            return getGlyphHeight(fontId);
        }

		switch (fontTable[fontId][1]) {
			case 0:
				return getFontHeight(fontTable[fontId][2]);
			default:
				return fontTable[fontId][4];
        }
     }

    public static final int getFontBaseline(int fontId) {
		if (fontTable[fontId][0] == 1) {
            return getGlyphBaseline(fontId);
        }

		switch (fontTable[fontId][1]) {
			case 0:
				return getFontBaseline(fontTable[fontId][2]);
			default:
				return fontTable[fontId][3];
        }
     }

    public static final boolean hasMissingGlyph(String str, int fontId) {
        for (int n = 0, len = str.length(); n < len; n++) {
			char chr = str.charAt(n);
			// Markup characters are exempt. -2 is the table value for a missing glyph, while -1
			// means outside every range.
			if (chr != '{' && chr != '}' && chr != '|' && chr != '_' && getGlyphIndex(fontId, chr) == -2) {
				return true;
            }
        }

		return false;
     }

    public static final int getFontType(int fontId) {
		return fontTable[fontId][0];
     }

	// Reads a set of character ranges and their glyph bytes
    private static final int loadGlyphRanges(int slot, byte[][] glyphs, short[][] ranges, int pos) {
        // Record: a 2-byte glyph byte total, a range count, then per range the lo and hi shorts
        // and hi-lo+1 glyph bytes. A total of 0 leaves the slot null. With 'A'..'C' and 'a'..'c'
        // the offsets are 0 and 3, so 'b' maps to byte 3 + 1 = 4.
        short length = readShort(AppTHQDAHC.dataBuffer, pos);
        pos += 2;
		if (length > 0) {
			// 27 shorts: up to 8 (lo, hi, offset) triples, then the range count at 24, the first
			// char at 25 and the last char at 26. At most 8 ranges are held.
			short[] table = new short[27];
            ranges[slot] = table;
            glyphs[slot] = new byte[length];
            int offset = 0;
			byte rangeCount = AppTHQDAHC.dataBuffer[pos++];
			for (int r = 0; r < rangeCount; r++) {
                short lo = readShort(AppTHQDAHC.dataBuffer, pos);
                pos += 2;
                short hi = readShort(AppTHQDAHC.dataBuffer, pos);
                pos += 2;
                int n = hi - lo + 1;
				System.arraycopy(AppTHQDAHC.dataBuffer, pos, glyphs[slot], offset, n);
                pos += n;
				table[3 * r + 0] = lo;
				table[3 * r + 1] = hi;
				table[3 * r + 2] = (short) offset;
                offset += n;
            }
            // rangeCount
			table[24] = (short) rangeCount;
            // Min
            table[25] = table[0];
            // Max
            table[26] = table[3 * (rangeCount - 1) + 1];
        }
		return pos;
    }

    public static final void loadFonts() {
		loadResource("/fnt");
		int pos = 3;

		int groupCount;
		int group;
		int rangesEnd;
		int languageTotal;
		int language;
		int rowCount;
		int row;

		groupCount = AppTHQDAHC.dataBuffer[pos++];
		GLYPH_RANGES = new short[groupCount][];
		GLYPH_TILE_INDEX = new byte[groupCount][];
		GLYPH_RANGES2 = new short[groupCount][];
		GLYPH_TILE_INDEX2 = new byte[groupCount][];

		for (group = 0; (group < groupCount); group++) {
			pos += 2;

			rangesEnd = loadGlyphRanges(group, GLYPH_TILE_INDEX, GLYPH_RANGES, pos);
			pos = loadGlyphRanges(group, GLYPH_TILE_INDEX2, GLYPH_RANGES2, rangesEnd);
			languageTotal = getLanguageCount();

			for (language = 0; (language < languageTotal); language++) {
				rowCount = readSignedByte(AppTHQDAHC.dataBuffer, pos);
				pos++;
				row = 0;
				while (true) {
					if (row >= rowCount) {
						break;
                    }
					// Rows are 4 bytes: char, glyph and second glyph. Only the current language's
					// rows are applied, and each char must lie in a range of both tables.
					if (language == getLanguageIndex()) {
						// per-character overrides: char, glyph, second glyph
						char chr = readChar(AppTHQDAHC.dataBuffer, pos);
						pos += 2;
						byte firstGlyph = readSignedByte(AppTHQDAHC.dataBuffer, pos);
						pos++;
						byte secondGlyph = readSignedByte(AppTHQDAHC.dataBuffer, pos);
						pos++;
						int rangeA = findRange(GLYPH_RANGES[group], chr);
						GLYPH_TILE_INDEX[group][GLYPH_RANGES[group][rangeA * 3 + 2]
								+ chr - GLYPH_RANGES[group][rangeA * 3 + 0]] = firstGlyph;
						int rangeB = findRange(GLYPH_RANGES2[group], chr);
						GLYPH_TILE_INDEX2[group][GLYPH_RANGES2[group][rangeB * 3 + 2]
								+ chr - GLYPH_RANGES2[group][rangeB * 3 + 0]] = secondGlyph;
					} else {
						// skip all entries of this language at once
						pos += (rowCount << 2);
						break;
                    }
                    row++;
                }
            }
        }

		groupCount = AppTHQDAHC.dataBuffer[pos++];
        fontExtraRanges = new short[groupCount][];
        fontExtraWidths = new byte[groupCount][];
		for (group = 0; (group < groupCount); group++) {
			pos += 2;
			int fontLength;
			fontLength = readShort(AppTHQDAHC.dataBuffer, pos);
			pos += 2;
            fontTable[group] = new byte[fontLength];
			System.arraycopy(AppTHQDAHC.dataBuffer, pos, fontTable[group], 0, fontLength);
			pos += fontLength;
			// A sprite font with byte 10 set carries its own range set right after its bytes.
			if (fontTable[group][0] == 1 && fontTable[group][10] == 1) {
				pos = loadGlyphRanges(group, fontExtraWidths, fontExtraRanges, pos);
			}
		}

		// Only the first six fonts get a platform Font.
		for (group = 0; group < 6; group++) {
			if (fontTable[group][0] == 0) {
				// face, style and size packed into one byte
				byte flags = fontTable[group][1];
				// Byte 1 packs MIDP Font constants: face in bits 5-6, style in bits 0-2, size in
				// bits 3-4.
				systemFonts[group] = Font.getFont(flags & 0x60, flags & 7, flags & 0x18);
             }
		}
    }

    private static final int drawRichText(int fontId, Graphics graphics, Object str, int offset, int len, int x, int y, int anchor) {
        if (len == 0) {
            return 0;
        }

        byte[] data = fontTable[fontId];
        boolean isString = (str instanceof String);

        // Byte 3 shifts every glyph down before anchoring.
        y += data[3];

        byte primarySprite = data[7];

        byte shadowSprite = data[9];

        int hasShadow = data[8];
		hasShadow = hasShadow == 0? 0: 1;

        int baseline = getGlyphBaseline(fontId);

        int boxWidth = getPartWidth(primarySprite);

        byte shadowOffsetY = data[6];

        if ((anchor & 8) > 0) {
            x -= measureRichText(fontId, str, offset, len);
		} else if ((anchor & 1) > 0) {
            x -= (measureRichText(fontId, str, offset, len) >> 1);
        }

		// 64 is the Graphics BASELINE bit, which lifts y by the baseline minus byte 4.
		if ((anchor & 32) > 0) {
            y -= baseline;
		} else if ((anchor & 2) > 0) {
            y -= (baseline >> 1);
		} else if ((anchor & 64) > 0) {
            y -= (baseline - data[4]);
        }

        int startX = x;

        int advance = 0;

        // charX adds the previous character's trailing space, held in advance. After the last
        // character, only an undrawn one (-1) adds its own.
        for (int n = offset; n < offset + len; n++) {
            int charX = x + advance;

			char chr = isString ? ((String)str).charAt(n) : ((char[])str)[n];
            int glyphIdx = getGlyphIndex(fontId, chr);
            advance = getCharSpacing(fontId, chr);
			if (glyphIdx == -2) {
				// missing glyph: red box
				graphics.setColor(0xFF0000);
                // The box width is the primary sprite's part byte 6.
                fillRect(graphics, charX, y, boxWidth, baseline);
			} else if (glyphIdx != -1) {
                paintSpriteAt(graphics, primarySprite, charX, y, glyphIdx);

                int shadowIdx;
                if (hasShadow != 0 && (shadowIdx = getGlyphMap(fontId, chr)) != -1) {
                    paintSpriteAt(graphics, shadowSprite, charX, y + shadowOffsetY, shadowIdx);
                }
            }

            x = charX + getCharAdvance(fontId, chr);
			if (glyphIdx == -1 && n == offset + len - 1) {
                x += advance;
            }
        }

		if (len == 0) {
			return 0;
		}

		return x - startX;
    }

    // Index of the range holding ch, or -1
    private static int findRange(short[] ranges, char ch) {
		for (int r = 0; r < ranges[24]; r++) {
			int base = r * 3;
			if (ch >= ranges[base + 0] && ch <= ranges[base + 1]) {
				return r;
            }
        }
		return -1;
    }

    private static final int getGlyphIndex(int fontId, char chr) {
		byte glyphSet = fontTable[fontId][11];
		short[] ranges;
		int rangeIdx;
		if ((rangeIdx = findRange(ranges = GLYPH_RANGES[glyphSet], chr)) >= 0) {
			return GLYPH_TILE_INDEX[glyphSet][ranges[rangeIdx * 3 + 2] + chr - ranges[rangeIdx * 3 + 0]];
		}

		return -1;
    }

    private static final int getGlyphMap(int fontId, char chr) {
		byte glyphSet = fontTable[fontId][11];
		short[] ranges;
		int rangeIdx;
		if ((rangeIdx = findRange(ranges = GLYPH_RANGES2[glyphSet], chr)) >= 0) {
			return GLYPH_TILE_INDEX2[glyphSet][ranges[rangeIdx * 3 + 2] + chr - ranges[rangeIdx * 3 + 0]];
		}

		return -1;
    }


  /**
   * Reads the frame tables from the "/db" resource. Every table starts with its
   * column count, the byte width of each column and a 16-bit row count.
   */
  public static final void loadFrameTables() {
    loadResource("/db");
    // Offset 3 skips header bytes this loop never reads; the next byte is the signed table count.
    int pos = 3;

    int count = dataBuffer[pos++];
    frameTables = new int[count][];
    frameColumns = new int[count];

    for (int f = 0; f < count; f++) {
      // read unit sizes
      int width = dataBuffer[pos++];
      int[] sizes = new int[width];
      for (int w = 0; w < width; w++) {
        sizes[w] = dataBuffer[pos++];
      }
      // The row count is unsigned big-endian, up to 65535.
      int rows = (dataBuffer[pos++] & 0xFF) << 8 | (dataBuffer[pos++] & 0xFF);

      // read the frame data; the first byte of a value keeps its sign
      int[] frameTable = new int[rows * width];
      int idx = 0;
      for (int y = 0; y < rows; y++) {
        for (int x = 0; x < width; x++) {
          int value = 0;
          for (int i = 0; i < sizes[x]; i++) {
            value <<= 8;
            int v = dataBuffer[pos++];
            // Only the first byte is sign-extended, so bytes FF 10 in a two-byte column give -240.
            if (i > 0) v &= 0xFF;
            value |= v;
          }
          frameTable[idx++] = value;
        }
      }
      frameTables[f] = frameTable;
      // The column count is the row stride used by getFrameCell and getFrameRows.
      frameColumns[f] = width;
    }
  }

  public static final int mulFixed(int a, int b) {
    // In 12-bit fixed point 4096 is 1.0. The long product keeps the intermediate from overflowing,
    // e.g. 8192 * 6144 >> 12 = 12288 (2.0 * 1.5 = 3.0).
    return (int)(((long)a * (long)b) >> 12);
  }

  public static final int divFixed(int a, int b) {
    // Same format: divFixed(4096, 8192) = 2048 (0.5). A zero b throws ArithmeticException.
    return (int)(((long)a << 12) / (long)b);
  }

  public static final int fixedSqrt(int fixed) {
    long op = (long)fixed << 12;
    long res = 0L;
    // This is a bit-by-bit integer square root of fixed << 12, which gives the root in the same
    // 12-bit fixed format: 16384 (4.0) yields 8192 (2.0). The start bit 2^42 covers any int input
    // shifted by 12, and a negative input returns 0.
    for (long one = 4398046511104L; one != 0L; one >>= 2) {
      long sum = res + one;
      res >>= 1;
      if (sum <= op) {
        op -= sum;
        res += one;
      }
    }
    return (int)res;
  }

  public static final int sinFixed(int radInt) {
    // This odd cubic in radInt is computed in int, so radInt * radInt overflows once |radInt|
    // exceeds 46340. The arithmetic shifts round toward minus infinity, so negative inputs are not
    // an exact mirror.
    int s = (radInt * (radInt * radInt >> 12)) >> 12;
    int c = ((s * 46068)>>12) - ((radInt * 230389)>>12);
    return -c >> 12;
  }

  private static final int getCharAdvance(int fontSet, char c) {
    byte[] prop = fontTable[fontSet];
    short[] mapping = GLYPH_RANGES[prop[11]];
    short[] ranges = fontExtraRanges[fontSet];
    int offset;
    // Only characters in mapping[25]..mapping[26] have an advance; others give 0. When there are
    // no extra widths, or the character is outside every extra range, the default from prop[7] is
    // used.
    if (c >= mapping[25] && c <= mapping[26]) {
      if (prop[10] == 0 || (offset = findRange(ranges, c)) < 0) {
        return getPartWidth(prop[7]);
      }
      else {
        return fontExtraWidths[fontSet][ranges[offset * 3 + 2] + c - ranges[offset * 3 + 0]] - prop[1] +
          getPartWidth(prop[7]);
      }
    }
    return 0;
  }

  private static final int getCharSpacing(int fontSet, char c) {
    byte[] prop = fontTable[fontSet];
    short[] mapping = GLYPH_RANGES[prop[11]];
    if (c >= mapping[25] && c <= mapping[26]) {
      return prop[1] - getPartWidth(prop[7]);
    }
    // Outside that range, a negative prop[2] means the default width is used.
    if (prop[2] < 0) {
      return getPartWidth(prop[7]);
    }
    return prop[2];
  }

  private static final int measureRichText(int fontSet, Object text, int begin, int length) {
    if (length == 0) return 0;
    int width = 0;

    String str = null;
    char[] chars = null;
    // The text must be a String or a char[]; anything else throws ClassCastException.
    if (text instanceof String) str = (String)text;
    else chars = (char[])text;
    char c;
    for(int i = length - 1; i >= 0; i--) {
      // The scan runs right to left. '|' adds no width, and '}' skips itself together with the two
      // characters before it.
      if ((c = str != null ? str.charAt(begin + i) : chars[begin + i]) == '|') continue;
      else if (c == '}') { i -= 2; continue; }
      width += getCharAdvance(fontSet, c);
      // Spacing goes between characters, so the rightmost character of the span gets none.
      if (i < length - 1) width += getCharSpacing(fontSet, c);
    }
    return width;
  }

  public static final int getFontAdvance(int fontId) {
    byte[] prop = fontTable[fontId];
    return getPartHeight(prop[7]) - prop[6];
  }

  private static final int getGlyphBaseline(int fontId) {
    byte[] prop = fontTable[fontId];
    return getPartHeight(prop[7]) + prop[3] + prop[4];
  }

  private static final int getGlyphHeight(int fontId) {
    byte[] prop = fontTable[fontId];
    return getPartHeight(prop[7]) + prop[3] + fontTable[fontId][5];
  }

  private static final int getLineOffset(int fontSet, int lineCount) {
    byte[] prop = fontTable[fontSet];
    if (lineCount == 0) return 0;
    // Three lines with prop[6] of 12 and prop[5] of 10 give 34; zero lines give 0.
    return (lineCount - 1) * prop[6] + prop[5];
  }

  /**
   * Moves on to the next usable font and collects every character it can draw;
   * after the last font the text is cleared.
   */
  public static final void updateFilterText() {
    // This cycles filterFontId through the six font sets. After the last one it goes back to -1, so
    // the next call starts again at 0.
    if (++filterFontId >= 6) {
      filterFontId = -1;
      currentText = null;
      markDirty(true);
      return;
    }
    if (fontTable[filterFontId][0] != 1 ||
      getImage(fontTable[filterFontId][7], 0) == null ||
      getImage(fontTable[filterFontId][9], 0) == null) {
      // Font sets whose first property is not 1, or that lack either image, are skipped. The
      // recursion goes at most six levels before the text is cleared.
      updateFilterText();
      return;
    }
    short[] mapping = GLYPH_RANGES[fontTable[filterFontId][11]];
    StringBuffer buf = new StringBuffer();
    // mapping[24] holds the number of ranges; each range has an inclusive start and end at i * 3
    // and i * 3 + 1.
    for (int i = 0; i < mapping[24]; i++) {
      for (int c = mapping[i * 3 + 0]; c <= mapping[i * 3 + 1]; c++) {
        int frame = getGlyphIndex(filterFontId, (char)c);
        // getGlyphIndex returns -1 or -2 for characters the font cannot draw.
        if (frame != -1 && frame != -2) { // valid char
          buf.append((char)c);
        }
      }
    }
    currentText = buf.toString();
  }

  public static final void drawFilterText(Graphics g, int W, int H) {
    if (currentText != null) {
      g.setColor(0x666666);
      fillRect(g, 0, 0, W, H);
      drawText(g, 0, 0, W, H, currentText, filterFontId, filterFontId, 6);
    }
  }

  public static int drawTextByMode(int textMode, Graphics g, Object joinedText, int x, int y, int w, int h, int flags) {
    // Modes other than 1 and 2 draw nothing and return 0.
    switch (textMode) {
    case 1:
      return drawString(g, joinedText, x, y, w, h, flags);
    case 2:
      return drawStringGlowing(g, joinedText, x, y, w, h, flags);
    }
    return 0;
  }

  // always 0
  public static int getReservedA() { return 0; }

  // always 0
  public static int getReservedB() { return 0; }

  public static final int getKeyFlags() {
    // Only one direction is reported: UP takes priority, then DOWN, LEFT and RIGHT.
    if (isKeyHeld(Canvas.UP)) return 1;
    else if (isKeyHeld(Canvas.DOWN)) return 4;
    else if (isKeyHeld(Canvas.LEFT)) return 8;
    else if (isKeyHeld(Canvas.RIGHT)) return 2;
    return 0;
  }

  public static final boolean isKeyDown(int keyCode) {
    if (keyCode >= 0) {
      // Non-negative codes live in keyBits and negative ones in negKeyBits by magnitude. The shift uses
      // only the low six bits of the code.
      if ((keyBits & (1l << keyCode)) > 0l) return true;
      return false;
    }
    keyCode = -keyCode;
    if ((negKeyBits & (1l << keyCode)) > 0l) return true;
    return false;
  }

  public static final boolean isKeyHeld(int keyCode) {
    if ((actionBits & (1l << keyCode)) > 0l) return true;
    return false;
  }

  public static final void clearKeysDown() {
    actionBits = 0l;
  }

  public static final void clearKeyBits() {
    keyBits = 0l;
    negKeyBits = 0l;
  }

  public static final int getPressTime() {
    return pressTick;
  }

  public static final int getReleaseTime() {
    return releaseTick;
  }

  public static final void resetTimes() {
    pressTick = releaseTick = 0;
  }

  public static final int getSignedPressTime(int keyCode, int ticks) {
    int currentTicks = getTicks();
    int lastPress = getPressTime();
    int lastRelease = getReleaseTime();
    if (keyCode == lastPress &&
        (lastPress < lastRelease || currentTicks - lastPress < ticks)) {
      return -lastPress;
    }
    return lastPress;
  }

  public static final void clearPendingKeys() {
    actionBits &= ~actionBitsReleased;
    actionBitsReleased = 0l;
    keyBits &= ~keyBitsReleased;
    keyBitsReleased = 0l;
    negKeyBits &= ~negKeyBitsReleased;
    negKeyBitsReleased = 0l;
  }

  public static final void pressKey(int key) {
    synchronized (MIDLET_MUTEX) {
      // Code 0 is ignored, so the FIRE mapping for 0 in getGameAction and the 0 case in
      // handleSoftKey are never reached from here.
      if (key == 0) return;

      pressTick = getTicks();
      // Key bits are recorded before the soft-key check, so isKeyDown sees soft keys too. Codes
      // outside -63..63 set no bit.
      if (key >= 0 && key < 64) {
        keyBits |= (1l << key);
        keyBitsReleased &= ~(1l << key);
      }
      else if (key < 0 && key >= -63) {
        negKeyBits |= (1l << -key);
        negKeyBitsReleased &= ~(1l << -key);
      }
      // soft-keys
      if (handleSoftKey(key)) return;

      // Codes -6 and -7 map to no game action, so they never set a held bit.
      int gameAction = getGameAction(key);
      if (gameAction != 0) {
        actionBits |= (1l << gameAction);
        actionBitsReleased &= ~(1l << gameAction);
      }

      // numeric code entry
      handleKeyInput(key);

      if (runPendingAction()) return;

      if (advancePhase()) return;

      // handle game actions
      if (gameAction != 0 && handleKeyPress(gameAction)) return;

      // handle all other actions
      processAction(58);
    }
  }

  public static final void releaseKey(int key) {
    synchronized (MIDLET_MUTEX) {
      if (key == 0) return;

      releaseTick = getTicks();
      // Every release marks all bits, not just this key, so the next clearPendingKeys drops every
      // held key and game action. A press after that within the same frame survives because
      // pressKey clears its own bit from these masks.
      keyBitsReleased = -1l;
      negKeyBitsReleased = -1l;
      actionBitsReleased = -1l;
    }
  }

  public static final int cycleIndex(int index, int itemCount, boolean wrapAround, int keyFlags) {
    if (keyFlags != 0) {
      index += keyFlags;
      itemCount--;
      // This keeps index within 0..itemCount-1. With 5 items, index 4 stepping +1 becomes 0 when
      // wrapping and stays 4 otherwise.
      if (index < 0) { index = wrapAround ? itemCount : 0; }
      if (index > itemCount) { index = wrapAround ? 0 : itemCount; }

      // Clearing the keys makes a held key move the selection only once.
      clearKeysDown();
      clearKeyBits();
    }
    return index;
  }

  public static final int cycleSelection(int index, int itemCount, boolean wrapAround) {
    return cycleIndex(index, itemCount, wrapAround, verticalDir(getKeyFlags()));
  }

  public static final int getGameAction(int keyCode) {
    switch (keyCode) {
    case 0:
      return Canvas.FIRE;
    case -6:
    case -7:
      return 0;
    }
    return ((Canvas)pendingCanvas).getGameAction(keyCode);
  }

  /**
   * Collects a code typed between '*' and '#'; each digit is stored as a hex nibble.
   */
  private static final void handleKeyInput(int keyCode) {
    if (keyCode == 42) { // *
      focusX = 0;
      return;
    }
    else if (keyCode == 35) { // #
      handleCommand(focusX);
      if (focusX == 1927 && getCurrentLang() != null) {
        runChecks();
      }
      if (focusX == 872) updateFilterText();
      focusX = -1;
      return;
    }
    else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
      // Each digit fills one hex nibble, so typing *, 1, 2, # submits 0x12 (18). Beyond eight
      // digits the oldest ones are shifted out. After '#' the value is -1, and digits typed
      // without a fresh '*' keep it negative.
      focusX <<= 4;
      focusX |= (keyCode - Canvas.KEY_NUM0);
    }
  }

  /**
   * Reads the first record of the named store into the data buffer.
   */
  public static final void loadRecord(String recordName) {
    RecordStore recordStore = null;
    try {
      // With create set to false, a missing store throws and lands in the catch, the same as an
      // empty store.
      recordStore = RecordStore.openRecordStore(recordName, false);
      if (recordStore == null) {
        resetRecordData(recordName);
        return;
      }
      if (recordStore.getNumRecords() == 0) {
        recordStore.closeRecordStore();
        resetRecordData(recordName);
        return;
      }
      // Only record 1 is read. A record longer than dataBuffer throws and is treated as missing.
      recordStore.getRecord(1, dataBuffer, 0);
      readRecordData(recordName, dataBuffer, 0);
      recordStore.closeRecordStore();
    }
    catch (Exception ex) {
      resetRecordData(recordName);
      try { recordStore.closeRecordStore(); } catch (Exception closeError) { }
    }
  }

  /**
   * Writes the data buffer as the first record of the named store.
   */
  public static final void saveRecord(String recordName) {
    try {
      // The dispatcher fills dataBuffer and returns how many bytes to store. Any failure while
      // saving is silently dropped.
      int recordLength = writeRecordData(recordName, dataBuffer, 0);
      RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(dataBuffer, 0, recordLength);
      }
      else {
        recordStore.setRecord(1, dataBuffer, 0, recordLength);
      }
      recordStore.closeRecordStore();
    }
    catch (Exception ex) {}
  }

  public static final byte readSignedByte(byte[] raw, int pos) {
    return raw[pos];
  }

  public static final char readChar(byte[] raw, int pos) { //big endian
    // The result is unsigned, while readShort keeps the sign of the high byte.
    return (char)((raw[pos++] << 8) | (raw[pos] & 0xFF));
  }

  public static final int readInt(byte[] raw, int pos) { //big endian
    return ((raw[pos++] << 24) |
            (raw[pos++] & 0xFF) << 16 |
            (raw[pos++] & 0xFF) << 8  |
            (raw[pos] & 0xFF));
  }

  public static final short readShort(byte[] raw, int pos) { //big endian
    return (short)((raw[pos++] << 8) | (raw[pos] & 0xFF));
  }

  public static final int writeInt(byte[] raw, int pos, int data) { //big endian
    raw[pos++] = (byte)(data >> 24);
    raw[pos++] = (byte)(data >> 16);
    raw[pos++] = (byte)(data >> 8);
    raw[pos++] = (byte)data;
    // Returns the position after the four bytes, pos + 4.
    return pos;
  }

  public static final int getFrameCell(int table, int row, int column) {
    return frameTables[table][frameColumns[table] * row + column];
  }

  public static final int getFrameRows(int table) {
    // Only whole rows are counted, and a table with zero columns throws ArithmeticException.
    return frameTables[table].length / frameColumns[table];
  }

  public static final Image loadImage(String path) {
    try {
      return Image.createImage(path);
    }
    catch (Exception ex) {
      return null;
    }
  }

  public static final void drawTransformedImage(Graphics g, Image image, int x, int y, int anchor, int transform) {
    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
  }

  /**
   * Draws one cell of a sprite sheet laid out in rows of equally sized frames.
   */
  public static final void drawCell(Graphics g, int x, int y, int frameWidth, int frameHeight, Image image, int frame, int transform) {
    int sheetWidth = max(frameWidth, image.getWidth());
    int height = image.getHeight();
    // Taking the max keeps columns at least 1 when the image is narrower than one frame. With
    // 16-pixel frames on a 64-pixel sheet there are 4 columns, and frame 6 starts at x 32 in the
    // second row. The row offset wraps at the image height, and anchor 20 is TOP | LEFT.
    int columns = sheetWidth / frameWidth;
    g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight % height, frameWidth, frameHeight,
      transform, x, y, 20);
  }

  public static final Image createImage(byte[] pixels, int width, int height, byte[] palette, byte[] alpha, int transform) {
    // The shared pixelBuffer must hold at least width * height values.
    boolean swapped = decodeIndexedPixels(pixelBuffer, pixels, width, height, palette, alpha, transform);
    return Image.createRGBImage(pixelBuffer, swapped ? height : width, swapped ? width : height, true);
  }

  /**
   * Converts palette indices to ARGB. The alpha table starts with the number of
   * translucent entries; other entries are opaque except index 0.
   * Returns whether width and height were swapped by the transform.
   */
  private static final boolean decodeIndexedPixels(int[] out, byte[] pixels, int width, int height, byte[] palette,
      byte[] alpha, int transform) {
    int alphaCount = 0;
    if (alpha != null) {
      // The translucent entry count is a big-endian int in the first four bytes; per-entry alpha
      // values start at byte 8.
      alphaCount = (alpha[0] & 0xFF) << 24 | (alpha[1] & 0xFF) << 16 | (alpha[2] & 0xFF) << 8 | alpha[3] & 0xFF;
    }
    // Width and height trade places when the low two bits of transform are 1 or 3.
    boolean swapped = (transform & 3) == 1 || (transform & 3) == 3;
    int outWidth = swapped ? height : width;
    int outHeight = swapped ? width : height;
    byte[] src = transformPixels(pixels, width, height, outWidth, outHeight, transform);
    for (int y = 0; y < outHeight; y++) {
      for (int x = 0; x < outWidth; x++) {
        int row = y * outWidth;
        int entry = src[row + x] & 0xFF;
        int alphaPos = entry + 8;
        int rgbPos = entry * 3;
        // Entries at or above the count are opaque, except entry 0, which is fully transparent.
        // Each palette entry is three bytes of RGB.
        out[row + x] = (entry < alphaCount ? (alpha[alphaPos] & 0xFF) << 24 : entry == 0 ? 0 : 0xFF000000)
          | (palette[rgbPos] & 0xFF) << 16 | (palette[rgbPos + 1] & 0xFF) << 8 | palette[rgbPos + 2] & 0xFF;
      }
    }
    return swapped;
  }

  public static void runGame() {
    while (!isThreadStale(2)) {
      long start = Cursor.now();
      tick();
      long end;
      int elapsed = (int)((end = Cursor.now()) - start);
      pendingCanvas.render();
      // The wait is at least 10 ticks so the loop always yields, even when the update overran. It
      // counts from the end of the update, so render time is spent inside it.
      int wait = max(10, frameDelay - elapsed);
      do {
        Thread.yield();
      } while (Cursor.now() - end < wait);
    }
  }

  public static void requestStop() {
    clearThread(2);
  }

  public static void onShowNotify() {
    startThread(2);
  }

  public static void onHideNotify() {
    requestStop();
  }

  public static void paintFrame(Graphics g, int width, int height) {
    if (!isPaused()) {
      updateState();
      updateAnimations();
      // This runs after the state update so that the frame's logic still sees keys released since
      // the last frame before their bits are dropped.
      clearPendingKeys();
    }
    setClipRect(g, 0, 0, width, height);
    drawOverlay(g);
    runPendingAction();
  }

  public static boolean handleSoftKey(int keyCode) {
    // While modal, every key is consumed, and only code -6 closes the dialog.
    if (isPaused()) {
      if (keyCode == -6) {
        closeModal();
      }
      return true;
    }
    if (keyCode == -6) {
      // Each soft key falls back to a second command when the first one is not taken.
      if (useSlot(0)) return true;
      return useSlot(5);
    }
    if (keyCode == -7) {
      if (useSlot(1)) return true;
      return useSlot(3);
    }
    if (keyCode == 0) {
      return useSlot(3);
    }
    return false;
  }

  public static String getCurrentLang() {
    return currentLang;
  }

  public static int getLanguageIndex() {
    return languageIndex;
  }

  public static int getLanguageCount() {
    return languageCount;
  }

  public static void drawLanguageMenu() {
    Graphics g = graphics;
    setClipRect(g, 0, 0, 240, 304);
    g.setColor(0xFFFFFF);
    fillRect(g, 0, 0, 240, 304);
    Font font = getDefaultFont();
    int lineHeight = font.getHeight() + 2;
    int available = 304 - lineHeight;
    // Rows shrink only when the languages would not fit above the bottom line kept for the
    // soft-key labels. With 16-pixel lines and 5 languages, 288 / 5 = 57, so rows stay 16 and the
    // list starts at y 104.
    int rowHeight = min(lineHeight, available / (languageCount == 0 ? 1 : languageCount));
    g.setFont(font);
    int y = (available >> 1) - (languageCount * rowHeight >> 1);
    for (int i = 0; i < languageCount; i++) {
      String name = getLanguageName(i);
      if (languageIndex == i) {
        g.setColor(0x444444);
        fillRect(g, 0, y, 240, rowHeight);
        g.setColor(0xFFFFFF);
      }
      else {
        g.setColor(0x444444);
      }
      g.drawString(name, 120, y + 1, 17);
      y += rowHeight;
    }
    if (!isPaused()) {
      g.setColor(0x444444);
      String select = getSelectLabel();
      String exit = getExitLabel();
      g.drawString(select, 2, 302, 36);
      g.drawString(exit, 238, 302, 40);
    }
  }

  public static void selectCurrentLanguage() {
    applyLanguage(languageIndex);
  }

  /**
   * Switches the language and stores the choice; loaded texts are dropped when
   * a language was already active.
   */
  public static void applyLanguage(int language) {
    // This must be read before setLanguageIndex changes currentLang.
    boolean firstTime = currentLang == null;
    setLanguageIndex(language);
    saveRecord("dahcla");
    if (!firstTime) {
      reloadLanguageData();
      unloadImages();
      // Every entry of labels is dropped so it is reloaded in the new language.
      for (int i = 0; i < 239; i++) {
        labels[i] = null;
      }
      System.gc();
    }
  }

  /**
   * Redoes the language-bound loads thread 0 did at start: the string offsets of the new
   * language's string table and the fonts with their per-language glyph overrides.
   */
  public static void reloadLanguageData() {
    loadEntryTable();
    loadFonts();
    // The next loading screen counts the dropped work again: with the flags of the last one alone,
    // it would find nothing to do.
    requestRefresh();
  }

  // Drops every decoded image; the next loader pass decodes the needed ones again.
  public static void unloadImages() {
    for (int n = 0; n < imageSlotCount; n++) {
      frameImages[n] = null;
    }
  }

  public static String getResumeLabel() {
    // Each label list follows the order of "en,de,es,fr,it".
    return splitPart("Resume,Weiter,Seguir,Retour,Riprendi", findListIndex("en,de,es,fr,it", currentLang), ',');
  }

  public static String getPausedLabel() {
    return splitPart("Paused,Pausiert,En pausa,Pause,In pausa", findListIndex("en,de,es,fr,it", currentLang), ',');
  }

  public static String getExitLabel() {
    return splitPart("Exit,Been.,Salir,Quit.,Esci", findListIndex("en,de,es,fr,it", currentLang), ',');
  }

  public static String getSelectLabel() {
    return splitPart("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", findListIndex("en,de,es,fr,it", currentLang), ',');
  }

  private static String getLanguageName(int i) {
    return splitPart("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano",
      findListIndex("en,de,es,fr,it", splitPart(languageList, i, ',')), ',');
  }

  public static String[] getLanguageNames() {
    String[] names = new String[languageCount];
    for (int i = 0; i < languageCount; i++) {
      names[i] = getLanguageName(i);
    }
    return names;
  }

  public static void handleLanguageMenuKeys() {
    int dir;
    if ((dir = verticalDir(getKeyFlags())) != 0) {
      setLanguageIndex(languageIndex + dir);
      // Clearing the keys moves the highlight one step per press.
      clearKeyBits();
      clearKeysDown();
      markDirty(true);
    }
  }

  private static boolean soundEnabled = true;
  private static boolean needsRepaint;
  private static boolean fullRepaint;
  private static boolean loading;
  private static boolean loaded;
  private static boolean interrupted;
  private static byte[] scratchBuffer;
  private static Font[] fonts;
  private static long actionBits;
  private static long actionBitsReleased;
  private static long negKeyBits;
  private static long keyBitsReleased;
  private static long negKeyBitsReleased;
  private static int pressTick;
  private static int releaseTick;
  public static int[][] frameTables;
  private static int languageCount;
  private static String currentLang;
  private static int languageIndex;
  private static String languageList;
  private static char separator;
  public static int cycle;
  public static volatile int pendingEvent;
  private static boolean loopActive;
  private static int[] keyMap;
  private static boolean menuDirty;
  private static boolean menuVisible;
  private static int[] layoutTable;
  public static byte[] unitKinds;
  public static int[] heights;
  public static byte[] unitGroup;
  public static byte[] buildingMode;
  public static byte[] buildingFlag;
  public static byte[] groupWaypoint;
  public static byte[] groupKind;
  public static int cursorCol;
  private static byte[] workBuffer;
  public static boolean specialActivated;
  public static boolean allowRally;
  public static boolean gameWon;

  /** Loads the locale options from the jar manifest. */
  private static void loadLanguageOptions() {
    String opt = midlet.getAppProperty("Multi-Language-Options");
    // Without the property, all five supported languages are offered.
    if (opt == null) {
      languageList = "en,de,es,fr,it";
      return;
    }
    opt = opt.trim();

    // remove unsupported languages
    int len = countItems(opt);
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < len; i++) {
      String locale = splitPart(opt, i, ',');
      if (findListIndex("en,de,es,fr,it", locale) != -1) {
        if (buf.length() != 0) buf.append(",");
        buf.append(locale);
      }
    }
    languageList = buf.toString();
  }

  /**
   * Returns the index of the given string in the given comma separated list.
   * If the string is not in the list, it returns -1.
   */
  private static int findListIndex(String joinedList, String str) {
    for (int i = 0, len = countItems(joinedList); i < len; i++) {
      // The match is exact and case-sensitive.
      if (splitPart(joinedList, i, ',').equals(str)) return i;
    }
    return -1;
  }

  private static int countItems(String joinedText) {
    int len = 0;
    int pos = -1;
    do {
      pos = joinedText.indexOf(",", pos + 1);
      // Counts commas plus one: "en,de,fr" gives 3, while ",en" gives 1.
      if (pos != 0) len++; // a leading separator starts no item
    } while (pos != -1);
    return len;
  }

  /**
   * Picks the language: the only one offered, the stored one, or the one chosen
   * in the language menu. Returns true when the menu was shown.
   */
  public static boolean initLanguage() {
    loadLanguageOptions();
    languageCount = countItems(languageList);
    // -1 marks that no choice was made. A stored index outside 0..languageCount-1 is ignored and
    // the menu is shown.
    languageIndex = -1;
    if (languageCount == 1) {
      setLanguageIndex(0);
      return false;
    }
    loadRecord("dahcla");
    if (languageIndex >= 0 && languageIndex < languageCount) {
      setLanguageIndex(languageIndex);
      return false;
    }
    showLanguageMenu();
    // Falls back to the first offered language when the menu closed without a choice. Until the
    // choice, the first offered language is the one loaded.
    if (languageIndex == -1) {
      setLanguageIndex(0);
    }
    return true;
  }

  /**
   * Shows screen 1 from the first frame on: /db binds the queued action 1 on boot screen 49 (which
   * has no items) to it. The loaders' one-shot switch makes the next loading, 12 after the menu, end
   * with action 62, which /db sends on to the boot loading 3 instead of the options (61).
   */
  private static void showLanguageMenu() {
    setPendingAction(1);
    bootLoading = true;
  }


 

    // Properties 
    public static int volumeLevel = 100; 
    private static final byte[] sessionParam = new byte[10]; 
    private static boolean activitySeen = true; 
    private static boolean nextMonthLoaded; 
    private static boolean usingDefaultLocale; 
    private static int clipX; 
    private static int clipY; 
    private static int clipWidth; 
    private static int clipHeight; 
    private static char textStyle; 
    private static int maxLineWidth; 
    public static int currentLine; 
    private static Image[] imageHolder; 
    private static int imageHolderIndex; 
    private static int splashFrameTime; 
    public static int frameInterval; 
    private static boolean analyzeOnStartup; 
    private static boolean touchPaused; 
    private static int[] orderTable; 
    public static byte gameLevel; 
    public static boolean testMode; 
    public static int menuRowOffset; 
    public static int backgroundY; 
    public static int limit; 
    public static int[] leftBounds; 
    public static int[] origArcDeltas; 
    public static int[] rowValues; 
    public static int[] columnValues; 
    public static int[] widths; 
    private static int[] moves; 
    public static byte[] mobMoves; 
    public static int[] mobStates; 
    public static byte[] autoMobMoveDurations; 
    public static int[] mobPositions; 
    public static byte[] mobXSpeeds; 
    public static int[] mobTimers; 
    public static int backgroundX; 
    public static Image overlayImage; 
    public static int imgPH; 
    public static int viewOffsetX; 
    public static int viewOffsetY; 
    private static byte[] mapLayer; 
    private static boolean mapDirty; 
    public static StringBuffer sb; 
    public static boolean mapHasBlueFlowers; 
    public static byte autoMobFrameDuration; 
    public static Cursor cursor; 
    public static boolean[] speedRunFlags; 
    public static int[] flagValues; 
    public static boolean redrawPending; 
    public static boolean inputLocked; 

    //region Locale handling
    private static void applyLocale() { 
        String lang = readLocale(); 
        if (lang != null) { 
            for (int i = 0; i < AppTHQDAHC.languageCount; i++) { 
                if (splitPart(languageList, i, ',').equals(lang)) { 
                    setLanguageIndex(i); 
                    return; 
                } 
            } 
        } 
        languageIndex = -1; //Invalidate Selected Language 
    } 

    private static String readLocale() 
    { 
        String lang = null; 

        try 
        { 
            lang = System.getProperty("microedition.locale"); 
        } 
        catch (Exception ex) 
        { 
        } 

        if (lang != null && !lang.equals("")) 
        { 
            int sep = lang.indexOf('-'); 
            if (sep == -1) 
            { 
                sep = lang.indexOf('_'); 
            } 
            if (sep != -1) 
            { 
                lang = lang.substring(0, sep); 
            } 
            if (!lang.equals("") && "en,de,es,fr,it".indexOf(lang) != -1) 
            { 
                if (lang.equals("ml")) 
                { 
                    lang = "en"; 
                } 
                return lang; 
            } 
        } 
        return null; 
    } 

    public static void setLanguageIndex(int index) 
    { 
        if (index < 0) 
        { 
            index = languageCount - 1; 
        } 
        if (index >= languageCount) 
        { 
            index = 0; 
        } 
        AppTHQDAHC.languageIndex = index; 
        currentLang = splitPart(languageList, AppTHQDAHC.languageIndex, ','); 
    } 
    //endregion

    public static void resetLanguage() { 
        languageIndex = -1; 
    } 

    public static int readLanguage(byte[] data, int pos) { 
        languageIndex = data[pos++]; 
        return pos; 
    } 

    public static int writeLanguage(byte[] data, int pos) { 
        data[pos++] = (byte) languageIndex; 
        return pos; 
    }

    //region Graphics Helpers
    public static final void saveClip(Graphics g) { 
        clipX = g.getClipX(); 
        clipY = g.getClipY(); 
        clipWidth = g.getClipWidth(); 
        clipHeight = g.getClipHeight(); 
    } 

    public static final void restoreClip(Graphics g) { 
        setClipRect(g, clipX, clipY, clipWidth, clipHeight); 
    } 

    public static final void setClipRect(Graphics g, int x, int y, int width, int height) { 
        g.setClip(x, y, width, height); 
    } 

    public static final void clipRect(Graphics g, int x, int y, int width, int height) { 
        g.clipRect(x, y, width, height); 
    } 

    public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) { 
        g.drawLine(x1, y1, x2, y2); 
    } 

    public static final void fillRect(Graphics g, int x, int y, int width, int height) { 
        g.fillRect(x, y, width, height); 
    } 

    public static final void drawCircle(Graphics g, int x, int y, int width, int height) { 
        g.drawArc(x, y, width, height, 0, 360); 
    } 

    public static final void drawVLine(Graphics g, int x, int y1, int y2) { 
        g.drawLine(x, y1, x, y2); 
    } 

    public static final int packRgb(int r, int g, int b) { 
        return r << 16 | g << 8 | b; 
    } 

    public static final int blendColor(int col1, int weight1, int col2, int weight2) { 
        return interpolateColor(col1, col2, (weight2 << 8) / (weight1 + weight2)); 
    } 

    /** 
     * Blends two RGB colours; a factor of 0 gives col1, 256 gives col2. 
     */ 
    public static final int interpolateColor(int col1, int col2, int factor) { 
        return (col1 & 16711935) + (((col2 & 16711935) - (col1 & 16711935)) * factor >> 8) & 16711935 
        | (col1 & 65280) + (((col2 & '\uff00') - (col1 & '\uff00')) * factor >> 8) & '\uff00'; 
    }
    //endregion

    /** 
     * Returns the effect bound to the current menu, or null if it has none. 
     */
    public static final Effect getActiveEntry() { 
        int cell; 
        if (((cell = getFrameCell(0, getScreen(), 2)) & 255) != 1) { 
            return null; 
        } 
        return AppTHQDAHC.entries[cell >> 8 & 255]; 
    }

    /** 
     * Activates the current menu's effect and sets its label. 
     */ 
    public static final void drawEntry() { 
        Effect effect = getActiveEntry(); 
        setInputHandler(effect); 
        int labelId = getFrameCell(0, getScreen(), 2) >> 16 & 255; 
        effect.setLabel(labelId == 0 ? getMenuText() : getString(59 + labelId)); 
    } 

    /** 
     * Configures an effect and stores it in the given slot. 
     */ 
    public static final void setEntry(Effect entry, int slot, long area, int headerFont, int bodyFont, int action) { 
        entry.setParams(area, headerFont, bodyFont, action); 
        AppTHQDAHC.entries[slot] = entry; 
    } 

    public static final void drawText(Graphics g, int x, int y, int width, int height, String text, int headerFont, int bodyFont, int renderStyle) { 
        drawWrappedText(g, x, y, width, height, text, headerFont, bodyFont, renderStyle, true); 
    } 

    /** 
     * Draws text wrapped into the given box, at most 20 lines. 
     */ 
    public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String text, int headerFont, int bodyFont, int renderStyle, boolean wrap) { 
        boolean stripUnderscores = false; 

        if (wrap) { 
            stripUnderscores = hasUnderscore(text); 
        } 

        int textHeight = measureLines(width, height, text, headerFont, bodyFont); 
        int start = 0; 
        int font = -1; 
        int lineIndex = 0; 

        while (lineIndex < 20) { 
            int sectionLen; 
            if ((sectionLen = sectionSizes[lineIndex]) < 0) {
                return;
            } 
            font = selectFont(font, text, start, headerFont, bodyFont); 
            int lineHeight = getFontBaseline(font); 

            if (lineIndex == 0) { 
                if ((renderStyle & 2) != 0) { 
                    y = y + (height >> 1) - (textHeight >> 1) + (lineHeight >> 1); 
                } else if ((renderStyle & 32) != 0) { 
                    y = y + height - textHeight + lineHeight; 
                } 
            } 

            drawLineSegment(g, font, text, start, sectionLen, -1, x, y, renderStyle, stripUnderscores, width);
            y += lineHeight; 
            start += sectionLen; 
            lineIndex++; 
        } 
    } 

    /** 
     * Splits the text into lines and stores their lengths in sectionSizes. 
     * 
     * @return the total height of the lines, or height + 1 if the text needs more than 20 lines 
     */ 
    public static final int measureLines(int width, int height, String text, int headerFont, int bodyFont) { 
        int start = 0; 
        int textHeight = 0; 
        int lineIndex = 0; 
        int font = -1; 
        int textLen = text.length(); 

        while (lineIndex < 20) { 
            if (start >= textLen) { 
                break; 
            } 
            if (textHeight >= height) { 
                break; 
            }

            font = selectFont(font, text, start, headerFont, bodyFont); 
            textHeight += getFontBaseline(font); 

            sectionSizes[lineIndex] = (short) measureLine(font, width, text, start); 
            start += sectionSizes[lineIndex]; 
            lineIndex++; 
        } 

        if (lineIndex >= 20) { 
            return height + 1; 
        } 
        for (; lineIndex < 20; lineIndex++) { 
            sectionSizes[lineIndex] = -1; 
        } 
        return textHeight; 
    } 

    /** 
     * Returns how many characters from start fit on one line of the given width. 
     */ 
    public static final int measureLine(int font, int maxWidth, String text, int start) { 
        int textLen; 
        if ((textLen = text.length()) >= 1 && start < textLen) { 
            int breakPos = -1; 
            boolean lineEnded = false; 
            int charpos = start; 
            int charWidth = 0; 

            scanTextMode(text, start - 2); 
            // an indented line starts one tab stop in
            int startWidth = 'i' == textStyle ? 24 : 0; 

            restart: 
            while (true) { 
                int lineWidth = startWidth; 
                while (!lineEnded && lineWidth < maxWidth && charpos < textLen) { 
                    lineWidth += charWidth; 
                    char ch = text.charAt(charpos); 
                    charWidth = getCharOffset(font, ch); 

                    if (ch == '{') { 
                        charpos++; 
                        for (; ch != '}' && charpos < textLen; charpos++) { 
                            if ((ch = text.charAt(charpos)) == 't') { 
                                lineWidth = (lineWidth / 24 + 1) * 24; 
                            } 
                        } 
                        if (charpos < textLen) { 
                            lineWidth += charWidth; 
                            ch = text.charAt(charpos); 
                            charWidth = getCharOffset(font, ch); 
                            lineWidth += getCharWidth(font, ch); 
                        } 
                    } else { 
                        lineWidth += getCharWidth(font, ch); 
                    } 

                    if (ch != ' ' && ch != '\t') { 
                        if (charpos > 0 && ch == '-' && lineWidth < maxWidth) { 
                            char prev; 
                            if ((prev = text.charAt(charpos - 1)) != ' ' && prev != '}') { 
                                breakPos = charpos; 
                                if (lineWidth > maxLineWidth) { 
                                    maxLineWidth = lineWidth; 
                                } 
                            } 
                            charpos++; 
                            continue; 
                        } 
                        if (ch == '_' && lineWidth < maxWidth) { 
                            breakPos = charpos; 
                            if (lineWidth > maxLineWidth) { 
                                maxLineWidth = lineWidth; 
                            } 
                            charpos++; 
                            // a soft hyphen takes no space unless the line breaks there
                            startWidth = lineWidth - (getCharWidth(font, ch) + charWidth); 
                            continue restart; 
                        } 
                        if (ch == '|') { 
                            lineEnded = true; 
                            charpos++; 
                            continue; 
                        } 
                        if (0 < lineWidth && lineWidth < maxWidth) { 
                            charpos++; 
                        } 
                        continue; 
                    } 

                    if (charpos < textLen - 1) { 
                        char next; 
                        if ((next = text.charAt(charpos + 1)) >= '0' && next <= '9') { 
                            char prev; 
                            if (charpos > 0 && ((prev = text.charAt(charpos - 1)) < '0' || prev > '9')) { 
                                breakPos = charpos; 
                                if (lineWidth > maxLineWidth) { 
                                    maxLineWidth = lineWidth; 
                                } 
                            } 
                        } else if (next != ':' && next != '?' && next != '!') { 
                            breakPos = charpos; 
                            if (lineWidth > maxLineWidth) { 
                                maxLineWidth = lineWidth; 
                            } 
                        } 
                    } else { 
                        breakPos = charpos; 
                        if (lineWidth > maxLineWidth) { 
                            maxLineWidth = lineWidth; 
                        } 
                    } 
                    charpos++; 
                } 

                if (!lineEnded && charpos < textLen) { 
                    char ch = text.charAt(charpos); 
                    if (ch == ' ' || ch == '\t') { 
                        while ((ch == ' ' || ch == '\t') && ++charpos < textLen) { 
                            ch = text.charAt(charpos); 
                        } 
                    } else if (breakPos > -1) { 
                        charpos = breakPos + 1; 
                    } 
                } 

                if ((lineWidth < maxWidth) && (lineWidth > maxLineWidth)) { 
                    maxLineWidth = lineWidth; 
                } 

                return charpos - start; 
            } 
        } 
        return 0; 
    } 

    public static final void drawLines(Graphics g, int x, int y, String text, int start, short[] sizes, int maxLength, int firstSection, int sectionCount, int headerFont, int bodyFont, int anchor, boolean stripUnderscores) {
        int pos = start; 
        int font = -1; 

        for (int sectionIdx = 0; sectionIdx < sectionCount; sectionIdx++) { 
            int sectionSize = sizes[firstSection + sectionIdx]; 
            scanTextMode(text, pos + sectionSize - 2); 
            font = selectFont(font, text, pos, headerFont, bodyFont); 
            drawLineSegment(g, font, text, pos, sectionSize, maxLength, x, y, anchor, stripUnderscores, unpackWidth(currentClipRect())); 
            y += getFontBaseline(font); 
            pos += sectionSize; 
        } 
    } 

    /** 
     * Picks the header font for lines that start with {h}, else the body font. 
     */ 
    public static final int selectFont(int lastFont, String str, int idx, int headerFont, int bodyFont) { 
        int len = str.length(); 

        if (lastFont < 0) { 
            if (len - idx > 2) { 
                char nextChar = str.charAt(idx + 1); 
                char afterNextChar = str.charAt(idx + 2); 
                int lastMarkerIdx = idx; 

                while (lastMarkerIdx >= 0) { 
                    char curChar = str.charAt(lastMarkerIdx); 
                    if (curChar == '{' && nextChar == 'h' && afterNextChar == '}' && (lastMarkerIdx == 0 || str.charAt(lastMarkerIdx - 1) == '|')) { 
                        return headerFont; 
                    } 
                    if (curChar == '|') { 
                        return bodyFont; 
                    } 
                    lastMarkerIdx--; 
                    afterNextChar = nextChar; 
                    nextChar = curChar; 
                } 
            } 
            return bodyFont; 
        } else { 
            if (idx > 0 && str.charAt(idx - 1) != '|') { 
                return lastFont; 
            } 
            return len - idx > 2 && str.charAt(idx) == '{' && str.charAt(idx + 1) == 'h' && str.charAt(idx + 2) == '}' ? headerFont : bodyFont; 
        } 
    } 

    //region String functions
    /** 
     * Finds a {tag} marker that starts at or after fromIndex and ends before toIndex. 
     */ 
    public static final int findTag(String str, char tag, int fromIndex, int toIndex) { 
        int index; 
        for (index = str.indexOf(123, fromIndex); index >= fromIndex && index < toIndex - 2; index = str.indexOf(123, index + 3)) { 
            if (str.charAt(index + 1) == tag && str.charAt(index + 2) == '}') { 
                return index; 
            } 
        } 
        return -1; 
    } 

    public static final boolean hasUnderscore(String str) { 
        if (str.indexOf(95) >= 0) { 
            return true; 
        } 
        return false; 
    } 
    //endregion

    /** 
     * Draws one line, handling {..} markers, alignment and a {r} split. 
     */ 
    private static final void drawLineSegment(Graphics graphics, int font, String string, int startIdx, int sectionSize, int maxLength, int x, int y, int anchor, boolean stripUnderscores, int width) { 
        int measureLength = sectionSize; 

        if (maxLength >= 0) { 
            sectionSize = maxLength; 
        } 
        char lastChar; 
        // trailing blanks and line breaks are not drawn
        while (sectionSize > 0 && ((lastChar = string.charAt(startIdx + sectionSize - 1)) == ' ' || lastChar == '\t' || lastChar == '|')) { 
            sectionSize--; 
        } 
        if (stripUnderscores) { 
            StringBuffer stringBuffer = new StringBuffer(); 
            for (int charIdx = 0; charIdx < sectionSize; charIdx++) { 
                char ch = string.charAt(startIdx + charIdx); 
                if (ch != '_') { 
                    stringBuffer.append(ch); 
                } else if (charIdx == sectionSize - 1) { 
                    stringBuffer.append('-'); 
                } 
            } 
            string = stringBuffer.toString(); 
            startIdx = 0; 
            measureLength = sectionSize = string.length(); 
        } 
        int rToIdx = startIdx + sectionSize; 
        int rIdx = findTag(string, 'r', startIdx, rToIdx); 
        if (rIdx >= startIdx) { 
            rToIdx = rIdx + 3; 
        } 

        if (textStyle != 0) { 
            if (textStyle == 'c') { 
                anchor = (anchor | 1) & -13; 
            } else { 
                anchor = (anchor | 4) & -10; 
                if (textStyle == 'i') { 
                    // lines of an indented block are shifted one tab stop unless they hold their own {i}
                    int indentPos = string.indexOf("{i}", startIdx); 
                    boolean indentTag = (startIdx < indentPos) && (indentPos < (startIdx + sectionSize)); 
                    if (indentTag) { 
                        indentTag = string.charAt(indentPos - 1) != '}'; 
                    } 
                    if (!indentTag) { 
                        x += 24; 
                    } 
                } 
            } 
        } 
        if ((anchor & 1) != 0) { 
            x += (width - (measureChars(font, string, startIdx, measureLength))) >> 1; 
            anchor = (anchor & -2) | 4; 
        } else if ((anchor & 8) != 0) { 
            x += width; 
        } 
        int segmentStart = startIdx; 
        for (int marker = string.indexOf(123, segmentStart); marker >= 0 && marker < rToIdx; marker = string.indexOf(123, segmentStart)) { 
            x += drawTextObject(font, graphics, string, segmentStart, marker - segmentStart, x, y, anchor); 
            if ((segmentStart = string.indexOf(125, segmentStart)) < 0 || segmentStart >= rToIdx) { 
                segmentStart = rToIdx; 
                break; 
            } 
            if (string.charAt(segmentStart - 1) == 't') { 
                x = (x / 24 + 1) * 24; 
            } 
            segmentStart++; 
        } 
        drawTextObject(font, graphics, string, segmentStart, rToIdx - segmentStart, x, y, anchor); 
        if (rToIdx < sectionSize + startIdx) { 
            drawLineSegment(graphics, font, string, rToIdx, (sectionSize + startIdx) - rToIdx, maxLength, 0, y, 24, stripUnderscores, width); 
        } 
    } 

    private static final void scanTextMode(String text, int from) { 
        int i = from; 
        while (i >= 0) { 
            char tag = text.charAt(i); 
            if (tag == '|') { 
                textStyle = '\u0000'; 
                return; 
            } 
            if (tag == '}' && i > 1 && text.charAt(i - 2) == '{') { 
                tag = text.charAt(i - 1); 
                if (tag == 'l' || tag == 'c' || tag == 'i') { 
                    textStyle = tag; 
                    return; 
                } 
            } 
            i--; 
        } 
        textStyle = '\u0000'; 
    }

    public static Effect createBasicEffect() { 
        return new Effect(0); 
    } 

    public static Effect createFlaggedEffect() { 
        Effect effect = new Effect(1); 

        effect.setHideArrows(true); 

        effect.autoScroll = true; 
        effect.startBelow = true; 

        return effect; 
    } 

    public static Effect createType2Effect() { 
        return new Effect(2); 
    } 

    public static void initEntries() {
        setEntry(createBasicEffect(),  0, 6755712986841286L, 5, 0, 14); 
        setEntry(createBasicEffect(),  1, 7037613164920901L, 5, 0, 14); 
        setEntry(createFlaggedEffect(),  2, 6755712986841286L, 5, 0, -128); 
        setEntry(createType2Effect(),  3, 2534146677866543L, 5, 0, 14); 
        setEntry(createType2Effect(),  4, 25896569744850990L, 5, 0, 14); 
    }  

    //region Menu state
    /** 
     * Returns the text shown for the current menu, or null if it has none. 
     */ 
    public static String getMenuText() 
    { 
       switch (getScreen()) 
        { 
            case 6: 
                return getTitleText2(); 

            case 7: 
                return getSubtitleText(); 

            case 15: 
                return getAppVersion(); 

            case 24: 
                return getLevelInfo(); 

            case 28: 
                return getPendingMessage(); 

            case 29: 
                return getStatsText(); 

            case 30: 
                return getTotalText(); 

            case 31: 
                return getTipText(); 

            case 32: 
                return getTitle(); 

            case 45: 
                return getStageName(); 

            case 47: 
                return getModeName(); 

            case 52: 
                return getCurrentText(); 

            case 54: 
                return getSpeech(); 

            case 57: 
                return getHelpTitle(); 

            case 59: 
                return getTitleText(); 

            default: 
                return null; 
        } 
    } 

    public static final int getListSelection() 
    { 
        switch (getScreen()) 
        { 
            case 24: 
                return currentStage; 

            case 33: 
                return itemCount2; 

            case 37: 
                return currentLine; 

            case 46: 
                return currentLine; 

            default: 
                return getCurrentItemId(); 
        } 
    } 

    public static final void setListSelection(int value) 
    { 
        int oldValue = getListSelection(); 

        switch (getScreen()) 
        { 
            case 24: 
                currentStage = value; 
                break; 

            case 33: 
                itemCount2 = value; 
                break; 

            case 37: 
                currentLine = value; 
                break; 

            case 46: 
                currentLine = value; 
                break; 

            default: 
                setCurrentItemId(value); 
                break; 
        } 
        if (value != oldValue) 
        { 
            refreshScreen(); 
        } 
    } 

    public static final int getListSize() 
    { 
        switch (getScreen()) 
        { 
            case 24: 
                return findNextLevel(); 

            case 33: 
                return getOptionCount(); 

            case 37: 
                return getOptionCount(); 

            case 46: 
                return getOptionCount(); 

            default: 
                return getQueueSize(); 
        } 
    } 

    public static final int getListAux( int item) 
    { 
        switch (getScreen()) 
        { 
            case 24: 
                return 0; 

            default: 
                return getQueueAux(item); 
        } 
    } 

    public static final String getListLabel( int item) 
    { 
        switch (getScreen()) 
        { 
            case 24: 
                return formatLevelLabel(item); 

            case 33: 
                return getMenuLabel(item); 

            case 37: 
                return getMenuLabel(item); 

            case 46: 
                return getMenuLabel(item); 

            default: 
                return getQueueLabel(item); 
        } 
    } 
    //endregion

    //region Threading functions
    /** 
     * Runs the job of the given worker slot. 
     */ 
    public final void runTask(int slot) 
    { 
        switch (slot) 
        { 
            case 0: 
                runLoader(); 
                break; 

            case 1: 
                awaitReady(); 
                break; 

            case 2: 
                runGame(); 
                break; 
        } 
    } 

    public final void run() 
    { 
        int curIndex = -1; 

        synchronized (threadSlots) 
        { 
            if ((curIndex = findCurrentThreadSlot()) == -1) return; 
        } 

        try 
        { 
            runTask(curIndex); 
        } 
        catch (Exception ex) 
        { 
        } 

        synchronized (threadSlots) 
        { 
            if (!isThreadStale(curIndex)) 
            { 
                clearThread(curIndex); 
            } 
        } 
    } 

    public static final boolean isThreadStale(int slot) { 
        boolean result; 

        synchronized (threadSlots) { 
            result = threadSlots[slot] != Thread.currentThread(); 
        } 

        return result; 
    } 

    public static final void clearThread(int slot) { 
        synchronized (threadSlots) { 
            threadSlots[slot] = null; 
        } 
    } 

    public static final void startThread(int threadNum) { 
        startThreadWithPriority(threadNum, 1); 
    } 

    public static final void startThreadWithPriority(int threadNum, int priority) { 
        Thread thread = new Thread(midlet); 
        thread.setPriority(priority); 
        synchronized (threadSlots) { 
            threadSlots[threadNum] = thread; 
        } 
        thread.start(); 
    } 

    private static final int findCurrentThreadSlot() { 
        Thread thread = Thread.currentThread(); 
        for (int i = 0; i < 4; ++i) { 
            if (threadSlots[i] == thread) { 
                return i; 
            } 
        } 
        return -1; 
    } 
    //endregion

    public void destroyApp(boolean unCond) { 
        handleBack(); 
    } 

    public void startApp() { 
        onStart(); 
    } 

    //region Startup and initialization
    public static void runSplash() { 
        drawSplashFrame(); 
    } 

    public static void runLoader() { 
        try { 
            Thread.sleep(500L); 
        } catch (Exception ex) { 
        } 
        startThread(1); 
        loadFonts(); 
        loadOutfits();
        initEntries(); 
        restart();
        loadEntryTable();

        int waitTime = 9000 - getProgress(); 
        while (waitTime >= 100) { 
            try { 
                Thread.sleep(waitTime); 
            } catch (Exception ex) { 
            } 
            waitTime = 9000 - getProgress(); 
        } 
        synchronized (MIDLET_MUTEX) { 
            processAction(60); 
        } 
    } 

    public static void clearSplash() { 
        imageHolder = null; 
    } 

    /**
     * Loads the splash screen images.
     */
    public static final void loadSplash()  { 
        imageHolder = new Image[3]; 
        imageHolder[0] = loadImage("/splash.png"); 
        for (int i = 1; i < 3; i++) { 
            imageHolder[i] = loadImage(new StringBuffer().append("/splash").append(i + 1).append(".png").toString()); 
        } 
        initScreens(); 
    } 

    /**
     * Draws the splash screen, moving to the next image every 3 seconds.
     */
    private static final void drawSplashFrame()  { 
        int now = getProgress(); 
        int frame = imageHolderIndex; 

        if (now - splashFrameTime > 3000 && frame < 2) { 
            frame++; 
        } 
        if (hasPendingDraw() || frame != imageHolderIndex) { 
            clearScreen(); 
            graphics.drawImage(imageHolder[frame], 120, 152, 3); 
            if (imageHolderIndex != frame) { 
                imageHolderIndex = frame; 
                splashFrameTime = now; 
                if (imageHolderIndex > 0) { 
                    imageHolder[imageHolderIndex - 1] = null; 
                } 
            } 
        } 
    } 

    private static final void clearScreen() { 
        setClipRect(graphics, 0, 0, 240, 304); 
        graphics.setColor(0xFFFFFF); 
        fillRect(graphics, 0, 0, 240, 304); 
    } 
    //endregion

    /** 
     * Pauses the game while holding the shared lock. 
     */ 
    public void pauseApp() 
    { 
        synchronized (MIDLET_MUTEX) 
        { 
            pause(); 
        } 
    } 




	public final void onStart() {
		synchronized (MIDLET_MUTEX) {
			// state 0 means not started, 1 running and 2 paused. Only the first call initializes.
			// It enters paused so that resume() runs its full wake-up path.
			if (state == 0) {
				state = 2;
				attachMidlet(this);
				loadResources();
				resume();
				display.setCurrent(pendingCanvas);
				startThread(0);
			}
		}
	}

	// The /db tables come first: entering screen 49 at the end of loadSplash reads table 0.
	// initGame is not called here; it is op 1, the enter op of boot screen 49.
	private static final void loadResources() {
		loadFrameTables();
		initLanguage();
		initSystem();
		loadSplash();
	}

	public static final void tick() {
		synchronized (MIDLET_MUTEX) {
			counter++;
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

	public static final void closeModal() {
		resume();
	}

	public static final void renderFrame(Graphics g, int width, int height) {
		synchronized (MIDLET_MUTEX) {
			paintFrame(g, width, height);
			// While paused, the bottom bar is drawn above the base layer and below the overlay and
			// report.
			if (isPaused())
				drawBottomBar(g);
			drawFilterText(g, width, height);
			paintCheckReport(g, width, height);
		}
	}

	private static final void drawBottomBar(Graphics g) {
		// Coordinates assume a 240 by 304 screen. Anchor 17 is HCENTER|TOP and 36 is LEFT|BOTTOM.
		int barH = min(44, 101);
		g.setColor(0);
		fillRect(g, 0, 304 - barH, 240, barH);
		g.setColor(0xCCCCCC);
		drawLine(g, 1, 304 - barH + 2, 238, 304 - barH + 2);
		g.setFont(getDefaultFont());
		g.drawString(getPausedLabel(), 120, 304 - barH + 6, 17);
		g.drawString(getResumeLabel(), 2, 302, 36);
	}

	public static final boolean isPaused() {
		return state == 2;
	}

	// Drops the held game-action bits and the raw key bits.
	public static final void clearKeys() {
		clearKeysDown();
		clearKeyBits();
	}

	public static final void resume() {
		resetTimes();
		clearKeys();
		if (state == 2) {
			state = 1;
			resumeCache();
			restoreSoundState();
			onResume();
			markDirty(true);
			pendingCanvas.refresh();
		}
	}

	public static final void pause() {
		// Once the thread is stale, pausing is skipped.
		if (threadStale) return;
		if (state == 1) {
			state = 2;
			resetTimes();
			clearKeys();
			onPause();
			markDirty(true);
			pauseCache();
			saveSoundState();
			pendingCanvas.refresh();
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
			releaseSound();
			if (getScreen() == 10)
				return;
			showMenu();
		}
	}

	// Runs on destroy once the splash is over; it does nothing.
	private static final void showMenu() {
	}

	// Pauses the game when the loop notices a gap of more than three seconds.
	public static void awaitReady() {
		// A 200 ms sleep that takes over three seconds to return suggests the app was suspended. A
		// lastTick of 0 skips the first check.
		while (!isThreadStale(1)) {
			long now = System.currentTimeMillis();
			if (lastTick != 0 && now - lastTick > 3000) {
				if (isTimeoutAllowed()) {
					requestPause();
					lastTick = 0;
				}
			}
			lastTick = now;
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
		// Elapsed ticks between screenStartTime and screenEndTime. At screenEndTime, processTick fires action 57.
		return min(getTicks() - screenStartTime, screenEndTime - screenStartTime);
	}

	public static final int getScreen() {
		return currentScreen;
	}

	public static final Cursor currentNode() {
		return cache;
	}

	// ---- Slot queries ----
	public static final String getPrimaryLabel() {
		// Slot 0 falls back to slot 5. Returns null when both are empty.
		int item = slotItems[0];
		if (item == -128) item = slotItems[5];
		if (item == -128) return null;
		return getStringAt(item);
	}

	public static final String getSecondaryLabel() {
		// Slot 1 falls back to slot 3.
		int item = slotItems[1];
		if (item == -128) item = slotItems[3];
		if (item == -128) return null;
		return getStringAt(item);
	}

	public static final boolean triggerSlot(int slot) {
		int item = slotItems[slot];
		if (item == -128)
			return false;
		processAction(item);
		return true;
	}

	public static final int getQueueSize() {
		return queueSize;
	}

	public static final int getCurrentItemId() {
		return screenSelection[currentScreen];
	}

	public static final void setCurrentItemId(int pos) {
		screenSelection[currentScreen] = pos;
		// A selection move asks only for a partial redraw.
		markDirty(false);
	}

	public static final String getQueueLabel(int i) {
		return getStringAt(queueItems[i]);
	}

	public static final int getQueueItem(int i) {
		// Returns -128 past the end of the queue.
		if (queueSize <= i)
			return -128;
		return queueItems[i];
	}

	public static final void markDirty(boolean wholeScreen) {
		dirty = true;
		// A requested full redraw stays set until paintScreen consumes it.
		fullRedraw = wholeScreen || fullRedraw;
	}

	private static final boolean needsRedraw() {
		// A nonzero low byte in table 0, field 1 makes the screen redraw on every tick.
		boolean timeDirty = (getFrameCell(0, currentScreen, 1) & 255) != 0;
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

	// backLinks links each screen to the screen it was entered from.
	private static final void changeScreen(int newScreen, boolean forward) {
		// Moving to a screen that already has a back-link unwinds the chain from the current
		// screen, clearing each link until it reaches newScreen or 0. Otherwise newScreen records
		// the current screen as its parent. With forward set, the current screen's link is simply
		// dropped.
		int oldScreen = currentScreen;
		if (!forward) {
			if (backLinks[newScreen] != 0) {
				for (int prev = oldScreen; prev != newScreen && prev != 0;) {
					int next = backLinks[prev];
					backLinks[prev] = 0;
					prev = next;
				}
			} else {
				backLinks[newScreen] = oldScreen;
			}
		} else {
			backLinks[oldScreen] = 0;
		}
		// While screenSwitching is set, refreshScreen does nothing, so exit and enter hooks can't rebuild
		// slots for a screen that is only half switched.
		screenSwitching = true;
		exitScreen();
		currentScreen = newScreen;
		enterScreen();
		screenSwitching = false;
		// A full redraw is requested only when the screen actually changed.
		markDirty(oldScreen != newScreen);
	}

	private static final boolean useSlot(int slot) {
		if (slotItems[slot] != -128) {
			triggerSlot(slot);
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

	public static final void setPendingAction(int action) {
		pendingAction = action;
	}

	public static final boolean runPendingAction() {
		if (pendingAction != -1)
			return processAction(pendingAction);
		return false;
	}

	public static final boolean processAction(int action) {
		// Clearing first means a pending action runs at most once, even if it fails.
		pendingAction = -1;
		if (listSize > 0) {
			int old = listIndex;
			switch (currentScreen) {
			case 0x18:
			case 0x21:
			case 0x25:
			case 0x2E:
				listIndex = cycleSelection(listIndex, listSize, true);
				break;
			default:
				break;
			}
			if (listIndex != old) {
				markDirty(false);
				setListSelection(listIndex);
			}
		}
		if (activeActor != null && activeActor.getAction() == action) {
			activeActor.activate();
			refreshSelection();
			return true;
		}
		int oldScreen = currentScreen;
		// def packs three fields. The low byte is the condition, bits 8 to 15 are the op, and the
		// signed top half is the code. For example, 0x00070503 means condition 3, op 5, code 7.
		int def = getSlotAction(action);
		if (!checkCondition(def & 255))
			return false;
		dispatchOp(def >> 8 & 255);
		// If the op already switched screens, the code is not run, so it can't act on the new
		// screen.
		if (oldScreen == currentScreen)
			return executeCode(def >> 16);
		return false;
	}

	private static final void dispatchOp(int op) {
		switch (op) {
		case 1:
			initGame();
			return;
		case 2:
			selectCurrentLanguage();
			return;
		case 3:
			handleLanguageMenuKeys();
			return;
		case 4:
			clearSplash();
			return;
		case 5:
			startTitleSound();
			return;
		case 6:
			startAltSound();
			return;
		case 7:
			startLevelSound();
			return;
		case 8:
			stopLevelSound();
			return;
		case 9:
			enableSound();
			return;
		case 0xA:
			disableSound();
			return;
		case 0xB:
			toggleSound();
			return;
		case 0xC:
			reloadTexts();
			return;
		case 0xD:
			enterStateIfIdle();
			return;
		case 0xE:
			updateDialogColor();
			return;
		case 0xF:
			nextDialogLine();
			return;
		case 0x10:
			endDialog();
			return;
		case 0x11:
			return;
		case 0x12:
			beginIntroDialog();
			return;
		case 0x13:
			clearPopup();
			return;
		case 0x14:
			leaveLevel();
			return;
		case 0x15:
			suspendStage();
			return;
		case 0x16:
			enterStage4();
			return;
		case 0x17:
			changeColors();
			return;
		case 0x18:
			prepareFrame();
			return;
		case 0x19:
			return;
		case 0x1A:
			startSparkles();
			return;
		case 0x1B:
			flushScreen();
			return;
		case 0x1C:
			releaseAdvert();
			return;
		case 0x1D:
			restartPlayer();
			return;
		case 0x1E:
			tickPlayerA();
			return;
		case 0x1F:
			tickPlayerB();
			return;
		case 0x20:
			tickPlayerC();
			return;
		case 0x21:
			tickPlayerD();
			return;
		case 0x22:
			tickGc();
			return;
		case 0x23:
			tickPlayerE();
			return;
		case 0x24:
			tickCopyScores();
			return;
		case 0x25:
			tickPlayerF();
			return;
		case 0x26:
			tickPlayerG();
			return;
		case 0x27:
			tickPlayerH();
			return;
		case 0x28:
			tickPlayerI();
			return;
		case 0x29:
			resetProgress();
			return;
		case 0x2A:
			selectNormalDifficulty();
			return;
		case 0x2B:
			selectHardDifficulty();
			return;
		case 0x2C:
			markCompleted();
			return;
		case 0x2D:
			findCurrentLevel();
			return;
		case 0x2E:
			tickGame();
			return;
		case 0x2F:
			advanceStage();
			return;
		case 0x30:
			checkProgress();
			return;
		}
	}

	private static final void runSoundOp(int sound) {
		if (sound == 255)
			return;
		playSound(sound);
	}

	private static final void activateCurrentItem() {
		int n = screenSelection[currentScreen];
		processAction(queueItems[n]);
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
			changeScreen(backLinks[currentScreen], true);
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
		currentScreen = 0;
		clearSlots();
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	private static final void runChain(int code) {
		// Chain entries share processAction's packing, but the code is shifted unsigned, so it is
		// read as 0 to 65535. The scan stops at the first entry whose condition holds, so every
		// chain must contain one.
		int index = getFrameCell(2, code - 0x3c, 0);
		int def;
		do
			def = getFrameCell(3, index++, 0);
		while (!checkCondition(def & 255));
		dispatchOp(def >> 8 & 255);
		executeCode(def >>> 16);
	}

	// Values above 127 negate the condition.
	private static final boolean checkCondition(int condition) {
		boolean result = true;
		switch (condition & 127) {
		case 1:
			result = isGameCompleted();
			break;
		case 2:
			result = isCompletionPending();
			break;
		case 3:
			result = isGameLinkEnabled();
			break;
		case 4:
			result = isBossPhase();
			break;
		case 5:
			result = isNewHighScore();
			break;
		case 6:
			result = isCurrentUnlocked();
			break;
		case 7:
			result = canAdvance();
			break;
		case 8:
			result = hasExtraContent();
			break;
		case 9:
			result = isSoundOn();
			break;
		case 0x0A:
			result = hasLanguageChoice();
			break;
		case 0x0B:
			result = hasUnlockedFinalLevel();
			break;
		case 0x0C:
			result = isBonusPhase();
			break;
		case 0x0D:
			result = isExitReached();
			break;
		case 0x0E:
			result = isSpeakerLine();
			break;
		case 0x0F:
			result = isNarratorLine();
			break;
		case 0x10:
			result = isSpeakerContinued();
			break;
		case 0x11:
			result = isNarratorContinued();
			break;
		case 0x12:
			result = hasMoreDialog();
			break;
		case 0x13:
			result = isPopupPending();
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

	public static final void drawOverlay(Graphics g) {
		currentTick = getTicks();
		if (!needsRedraw())
			return;
		// Flags are consumed before drawing, so a markDirty issued while drawing schedules another
		// frame instead of being lost.
		dirty = false;
		redrawAll = fullRedraw;
		fullRedraw = false;
		beginFrame(g);
		// Screens 0, 49 and any above 59 draw nothing between beginFrame and finishFrame. A moved
		// selection asks only a partial redraw (setCurrentItemId, processAction), which refreshText
		// answers; showWithLink draws on full redraws alone, so menus that move use refreshText.
		switch (currentScreen) {
		case 0:
		default:
			break;
		case 1:
			drawLanguageMenu();
			break;
		case 2:
			showResumeText();
			break;
		case 3:
			showQuitText();
			break;
		case 4:
			showDoneWithRank();
			break;
		case 5:
			showBestScore();
			break;
		case 6:
			showLifeText();
			break;
		case 7:
			showEmptyTitle();
			break;
		case 8:
			showPlayText();
			break;
		case 9:
			showSoundText();
			break;
		case 0xA:
			runSplash();
			break;
		case 0xB:
			showBlank();
			break;
		case 0xC:
			showExitText();
			break;
		case 0xD:
			endFrame();
			break;
		case 0xE:
			showScoreText();
			break;
		case 0xF:
			showDoneText();
			break;
		case 0x10:
			showScoreSummary();
			break;
		case 0x11:
			showConfirmText();
			break;
		case 0x12:
			showNoTitle();
			break;
		case 0x13:
			showHelpText();
			break;
		case 20:
			showContinueText();
			break;
		case 21:
			showResumeLinked();
			break;
		case 0x16:
			showQuitPrompt();
			break;
		case 0x17:
			showIntroText();
			break;
		case 0x18:
			resetChoice();
			break;
		case 0x19:
			startScreen();
			break;
		case 0x1A:
			showNewGameText();
			break;
		case 0x1B:
			showBackText();
			break;
		case 28:
			showEmptyPrompt();
			break;
		case 0x1D:
			showLinkPrompt();
			break;
		case 0x1E:
			clearPage();
			break;
		case 0x1F:
			clearPageOnce();
			break;
		case 0x20:
			showLoading();
			break;
		case 0x21:
			showLinkMenu();
			break;
		case 0x22:
			showTitleText();
			break;
		case 0x23:
			showTitleOnce();
			break;
		case 0x24:
			showGameOverText();
			break;
		case 0x25:
			showPauseText();
			break;
		case 0x26:
			showRestartText();
			break;
		case 0x27:
			showOptionsText();
			break;
		case 0x28:
			showSettingsText();
			break;
		case 0x29:
			showRetryText();
			break;
		case 0x2A:
			showLevelText();
			break;
		case 0x2B:
			showRetryOnce();
			break;
		case 0x2C:
			drawAdvert();
			break;
		case 0x2D:
			showDoneAgain();
			break;
		case 0x2E:
			showLifeAgain();
			break;
		case 0x2F:
			showSingleText();
			break;
		case 0x30:
			showCountText();
			break;
		case 0x32:
			restorePage();
			break;
		case 0x33:
			showYesText();
			break;
		case 0x34:
			showWaitAgain();
			break;
		case 0x35:
			showYesAgain();
			break;
		case 0x36:
			showWaitOnce();
			break;
		case 0x37:
			hideLink();
			break;
		case 0x38:
			clearLinkOnce();
			break;
		case 0x39:
			showBusyAgain();
			break;
		case 0x3A:
			clearLinkTwice();
			break;
		case 0x3B:
			showBusyOnce();
			break;
		}
		finishFrame();
		redrawAll = false;
		drawn = true;
	}

	public static final void updateAnimations() {
		cache.commit();
	}

	public static final void updateState() {
		if (currentTick >= screenEndTime)
			processAction(57);
		// Table 0, field 0 per screen holds four ops. The low byte runs every tick, bits 8 to 15
		// on exit, bits 16 to 23 on entry, and the top byte once per visit.
		int screenOps = getFrameCell(0, currentScreen, 0);
		dispatchOp(screenOps & 255);
		if (drawn) {
			// The top-byte op runs once, after the first draw. If that never happens, exitScreen
			// runs it on leaving.
			if (!visitOpDone) {
				visitOpDone = true;
				dispatchOp(screenOps >>> 24);
			}
			if (!screenSoundPlayed) {
				screenSoundPlayed = true;
				// A sound byte of 255 means no sound.
				runSoundOp(getFrameCell(0, currentScreen, 1) >> 8 & 255);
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
				removeSlotItem(slotItems[0]);
				removeSlotItem(slotItems[5]);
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
		if (!screenSwitching) {
			if (!hasChangedItems())
				return;
			clearSlots();
			refreshItems();
			markDirty(true);
		}
	}

	private static final void enterScreen() {
		visitOpDone = false;
		drawn = false;
		screenSoundPlayed = false;
		dispatchOp(getFrameCell(0, currentScreen, 0) >> 16 & 255);
		int mode = getFrameCell(0, currentScreen, 2) & 255;
		if (mode == 1)
			drawEntry();
		else if (mode == 2) {
			listSize = getListSize();
			listIndex = getListSelection();
			// Keeps the stored index inside 0..listSize-1. If listSize is 0, this stores -1.
			if (listIndex >= listSize) {
				listIndex = listSize - 1;
				setListSelection(listIndex);
			}
		}
		refreshItems();
		startScreenTimer();
	}

	private static final void exitScreen() {
		int screenOps = getFrameCell(0, currentScreen, 0);
		if (!visitOpDone) {
			dispatchOp(screenOps >>> 24);
			visitOpDone = true;
		}
		dispatchOp(screenOps >> 8 & 255);
		if (activeActor != null)
			Effect.release();
		activeActor = null;
		listSize = 0;
		listIndex = 0;
		clearSlots();
		changeColors();
	}

	/**
	 * The key is the screen in the low half and the slot id in the high half. Screen 5, slot 3
	 * gives 0x30005.
	 */
	private static final int findSlot(int slotId) {
		int key = currentScreen | slotId << 16;
		int count = getFrameRows(4);
		for (int i = 0; i < count; i++)
			if (getFrameCell(4, i, 0) == key)
				return i;
		return -1;
	}

	private static final int getSlotAction(int slotId) {
		int idx = findSlot(slotId);
		if (idx == -1)
			return 0;
		return getFrameCell(4, idx, 1);
	}

	public static void initScreens() {
		clearSlots();
		slotMasks[1][6] = -128;
		slotMasks[1][7] = 1;
		slotMasks[2][1] = 6;
		slotMasks[2][3] = 12;
		slotMasks[2][4] = 3;
		slotMasks[4][1] = 'D';
		slotMasks[5][1] = 4;
		slotMasks[6][1] = ' ';
		slotMasks[7][1] = ' ';
		slotMasks[8][1] = 2;
		slotMasks[8][4] = -128;
		slotMasks[8][5] = 2;
		slotMasks[9][1] = 2;
		slotMasks[9][5] = 3;
		slotMasks[11][1] = 18;
		slotMasks[11][2] = -112;
		slotMasks[11][3] = -112;
		slotMasks[11][4] = 68;
		slotMasks[13][1] = 4;
		slotMasks[15][1] = 4;
		slotMasks[17][0] = -64;
		slotMasks[20][0] = -64;
		slotMasks[21][1] = 6;
		slotMasks[21][2] = -128;
		slotMasks[21][3] = 39;
		slotMasks[23][1] = 6;
		slotMasks[23][5] = 12;
		slotMasks[24][1] = 6;
		slotMasks[25][2] = 2;
		slotMasks[26][0] = -64;
		slotMasks[27][0] = -64;
		slotMasks[28][0] = 1;
		slotMasks[29][0] = 1;
		slotMasks[30][0] = 1;
		slotMasks[31][0] = 1;
		slotMasks[32][0] = 1;
		slotMasks[33][1] = 6;
		slotMasks[36][0] = -64;
		slotMasks[37][1] = 6;
		slotMasks[45][1] = 4;
		slotMasks[46][1] = 6;
		slotMasks[47][1] = 4;
		slotMasks[48][0] = 1;
		slotMasks[52][0] = 1;
		slotMasks[52][1] = 96;
		slotMasks[54][0] = 1;
		slotMasks[54][1] = 96;
		slotMasks[57][0] = 1;
		slotMasks[57][1] = 96;
		slotMasks[59][0] = 1;
		slotMasks[59][1] = 96;
		// Enters screen 49 as a backward move, so it records the current screen as its back-link.
		changeScreen(49, false);
	}

	// Each screen's row holds a 64-bit mask of the slot items it may show.
	private static final void refreshItems() {
		byte[] row = slotMasks[currentScreen];
		for (int r = 0; r < 8; r++) {
			int bits = row[r];
			int itemId = r << 3;
			for (int c = 0; c < 8; c++) {
				if ((bits & 1 << c) != 0 && checkCondition(getSlotAction(itemId) & 255))
					addSlotItem(itemId);
				itemId++;
			}
		}
		int sel = screenSelection[currentScreen];
		// Pulls the selection back onto the last queued item when the queue shrank.
		if (sel > 0 && sel > queueSize - 1)
			screenSelection[currentScreen] = queueSize - 1;
		// Resetting lastSelected forces refreshSelection to reinsert the actor's item.
		lastSelected = -128;
		refreshSelection();
	}

	public static final void addSlotItem(int item) {
		int type = getFrameCell(1, item, 0);
		// Type 2 items are appended to the queue. Any other type takes slot slotItems[type],
		// replacing what was there.
		if (type == 2) {
			queueItems[queueSize++] = item;
			return;
		}
		slotItems[type] = item;
	}

	public static final void removeSlotItem(int item) {
		if (item == -128)
			return;
		int type = getFrameCell(1, item, 0);
		if (type == 2) {
			for (int h = 0; h < queueSize; h++)
				if (queueItems[h] == item) {
					// Shifts the rest of the queue left by one. The last array cell keeps a copy,
					// but it lies beyond the count.
					System.arraycopy(queueItems, h + 1, queueItems, h, queueItems.length - (h + 1));
					queueSize--;
					return;
				}
			return;
		}
		slotItems[type] = -128;
	}

	/**
	 * Returns true as soon as one enabled item's shown state disagrees with its condition. The
	 * screen is then rebuilt.
	 */
	private static final boolean hasChangedItems() {
		byte[] row = slotMasks[currentScreen];
		for (int r = 0; r < 8; r++) {
			int bits = row[r];
			int itemId = r << 3;
			for (int c = 0; c < 8; c++) {
				if ((bits & 1 << c) != 0) {
					if (checkCondition(getSlotAction(itemId) & 255)) {
						if (!isSlotAvailable(itemId))
							return true;
					} else if (isSlotAvailable(itemId))
						return true;
				}
				itemId++;
			}
		}
		return false;
	}

	// ---- Fields ----
	public static int keyState;
	private static int[] scratchTable = new int[72];
	private static final byte[] headerBuffer = new byte[10];
	private static boolean soundOn;
	public static int viewIndex;
	private static boolean vibrateOn;
	private static boolean musicOn;
	private static boolean hasFocus;
	private static boolean shown;
	private static int frameStep;
	private static int loadStep;
	public static int scoreValue;
	public static int levelValue;
	public static int[] scores;
	public static int[] levelValues;
	public static int[] unlockTable;
	private static int[] sortTable;
	public static int[] offsets;
	public static byte[] settings;
	public static byte[] records;
	public static int[] eventTimes;
	public static int[] eventTypes;
	public static int textCount;
	public static int pageCount;
	public static int rows;
	public static int columns;
	public static int speed;
	public static int direction;
	public static int streak;
	public static int multiplier;
	private static byte[] soundData;
	private static byte[] musicData;
	public static int volume;
	public static boolean vibrationEnabled;
	private static boolean timeoutFlag;
	public static int bonusCount;
	public static boolean bonusActive;
	public static boolean gameLinkOn;
	public static int noteIndex;
	public static boolean noteActive;
	public static int noteTime;
	public static int noteLength;
	public static int sequenceIndex;
	public static int sequenceLength;
	public static int sequenceStart;
	public static int sequenceEnd;
	public static boolean updatesEnabled;
	public static int hitCount;
	public static int missCount;
	public static int perfectCount;
	public static int goodCount;
	public static int badCount;
	public static boolean musicRunning;
	public static int messageTimer;
	public static boolean messagePending;
	private static byte[] messageData;
	public static boolean orientationChanged;
	public static boolean landscape;



    public static int scoreY;
    private static boolean keyClearFlag;
    private static boolean keyTimerFlag;
    private static boolean keyRepeatFlag;
    private static byte[][] glyphMetrics;
    private static int releaseTime;
    public static byte difficulty;
    public static int worldWidth;
    public static int worldHeight;
    private static int staticCount;
    public static int activeUnits;
    private static int effectCount;
    public static int activeBuildings;
    public static int[] leftEdge;
    public static int[] topEdge;
    private static int[] lastDx;
    private static int[] lastDy;
    public static byte[] objectHealth;
    public static int selectedUnit;
    public static int[] drawOrder;
    public static int[] facingTime;
    public static byte[] unitFrame;
    public static int[] unitTarget;
    public static int[] buildingLastHit;
    public static int[] unitStateTime;
    public static int[] groupTargetX;
    public static int[] groupTargetY;
    public static int[] groupSize;
    public static int[] buildingStart;
    public static int[] attackX;
    public static int[] attackY;
    public static int[] effectParam;
    public static int[] damageB;
    public static int[] ownerUnit;
    public static int[] itemTimes;
    public static int[] attackRadius;
    public static int moveDx;
    public static int moveDy;
    public static int noticeEffect;
    public static int cursorX;
    public static int cursorY;
    public static int altTarget;
    public static int baseIndex;
    public static int baseX;
    public static int baseY;
    private static String helpText;
    public static int livesLeft;
    public static int elapsedFrames;
    public static int comboCount;
    public static int combo;
    public static int bestIndex;
    public static int rewardSlot = -1;
    public static int pickupSlot;
    public static int activeEffect;
    public static boolean gameLost;
    public static boolean[] perfectLevels;

    /**
     * Moves unit i by one step toward its group's point. Collision pushes are added into moveDx
     * and moveDy along the way.
     */
    private static final void updateUnit(int i) {
        byte groupIndex = unitGroup[i];
        byte groupType = groupKind[groupIndex];
        int baseSpeed;
        // Units whose group kind has zero speed in ratioTable stay put, and so does everyone while no
        // unit is selected.
        if ((baseSpeed = ratioTable[groupType]) == 0 || selectedUnit == -1) {
            return;
        }
        int u = i + 60;
        int x = unitX[u];
        int y = unitY[u];
        int stepX = 0;
        int stepY = 0;
        int targetX = getUnitTargetX(i);
        int targetY = getUnitTargetY(i);
        // Only group kinds above 4 steer, and only when the group has a target point (neither
        // coordinate is -1).
        if (groupType > 4 && targetX != -1 && targetY != -1) {
            int mx = horizontalDir(unitFacing[i]) * 24;
            int my = verticalDir(unitFacing[i]) * 24;
            stepX = toWorld(mx);
            stepY = toWorld(my);
            // For 500 time units after a facing change the unit keeps walking 24 units along its
            // facing. After that it heads for the point, and each step is the remaining offset
            // over twice the group's unit count: an offset of 96 with 3 units gives 16.
            if (facingTime[i] + 500 < getPosB()) {
                stepX = (targetX - x) / (groupSize[groupIndex] * 2);
                stepY = (targetY - y) / (groupSize[groupIndex] * 2);
            }
            if (u == selectedUnit) {
                // Snap onto the target once it is within one step
                if (((targetX - x < 0) ? -(targetX - x) : targetX - x) <= 
                        ((stepX < 0) ? -stepX : stepX) + 1) {
                    stepX = targetX - x;
                }
                if (((targetY - y < 0) ? -(targetY - y) : targetY - y) <= 
                        ((stepY < 0) ? -stepY : stepY) + 1) {
                    stepY = targetY - y;
                }
            }
        }
        // These globals must be set before hasCollision, because steerAround adds its push into
        // them.
        moveDx = stepX;
        moveDy = stepY;
        if (((stepX < 0) ? -stepX : stepX) > 0 
                || ((stepY < 0) ? -stepY : stepY) > 0) {
            boolean collided = hasCollision(u, x, y);
            int dist = scaleForDistance(moveDx, moveDy, baseSpeed);
            moveUnit(u, divFixed(moveDx, dist), 
                    divFixed(moveDy, dist), true, collided);
            // Facing is re-aimed at the point only when no static blocked the move and the 500
            // window is over.
            if (!collided && facingTime[i] + 500 < getPosB()) {
                setFacing(i, (byte) dominantMask(targetX - x, targetY - y), false);
            }
        } else if (unitFrame[i] != 4 && (counter & 1) == 0) {
            unitFrame[i] = 0;
        }
    }

    /**
     * Returns true when a static slot or a tile of kind 4 or 22 overlaps unit u. Every overlap
     * also pushes moveDx and moveDy away.
     */
    private static final boolean hasCollision(int u, int x, int y) {
        boolean blocked = false;
        // unitX is the right edge, so these give the centre of u, which is compared against the
        // other centres.
        int centerX = x - widths[u] / 2;
        int centerY = y - heights[u] / 2;
        for (int i = 0; i < 30 + 60; i++) {
            if (unitKinds[i] != -1 && i != u) {
                int dx = centerX - (leftEdge[i] + widths[i] / 2);
                int dy = centerY - (topEdge[i] + heights[i] / 2);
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
        int tileX = toTile(x - (widths[u] >> 1));
        int tileY = toTile(y - (heights[u] >> 1));
        byte cell = getTile(tileX, tileY);
        if (cell == 4 || cell == 22) {
            blocked = true;
            steerAround(centerX - tileToWorldX(tileX), centerY - tileToWorldY(tileY), 
                    (widths[u] + toWorld(24)) / 2, (heights[u] + toWorld(24)) / 2);
        }
        return blocked;
    }

    /**
     * Turns the offset into a diagonal push, scaled by how far the boxes still overlap.
     */
    private static final void steerAround(int diffX, int diffY, int minDx, int minDy) {
        int lengthSq = mulFixed(diffX, diffX) + mulFixed(diffY, diffY);
        int dist = fixedSqrt(lengthSq);
        // The length is kept at least 1 before it is used to scale both components.
        int safe = max(dist, 1);
        int dx = divFixed(diffX, safe);
        int dy = divFixed(diffY, safe);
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
        moveDx += mulFixed(dx, (minDx - diffX < 0) ? -(minDx - diffX) : (minDx - diffX));
        moveDy += mulFixed(dy, (minDy - diffY < 0) ? -(minDy - diffY) : (minDy - diffY));
    }

    /**
     * Returns false only when the move takes the entity off the map. The slot is then already
     * freed, so callers must not touch it.
     */
    public static final boolean moveUnit(int u, int dx, int dy, boolean animate, boolean faceMove) {
        // A zero move changes nothing, and lastDx/lastDy keep their old values.
        if (dx == 0 && dy == 0) {
            return true;
        }
        int newLx = leftEdge[u] + dx;
        int newTy = topEdge[u] + dy;
        int newX = unitX[u] + dx;
        int newY = unitY[u] + dy;
        if (newX < 0 || newLx > worldWidth || newY < 0 || newTy > worldHeight) {
            removeEntity(u);
            return false;
        }
        leftEdge[u] = newLx;
        topEdge[u] = newTy;
        unitX[u] = newX;
        unitY[u] = newY;
        lastDx[u] = dx;
        lastDy[u] = dy;
        if (u == selectedUnit) {
            cursorX = newX;
            cursorY = newY;
            byte groupIndex = unitGroup[selectedUnit - 60];
            // When the selected unit comes within range of its group's point, a live activeEffect
            // slot whose attackTimer is still MAX_VALUE is removed.
            if (activeEffect != -1 
                    && attackTimer[activeEffect] == Integer.MAX_VALUE 
                    && isWithinRadius(groupTargetX[groupIndex] - newX, groupTargetY[groupIndex] - newY, 69632)) {
                removeEntity(activeEffect);
            }
            updateCamera(true);
        }
        // Walking frames cycle 0-3, advancing on even ticks only.
        if (animate && u >= 60 && u < 90) {
            int i = u - 60;
            if ((counter & 1) == 0) {
                unitFrame[i]++;
                if (unitFrame[i] >= 4) {
                    unitFrame[i] = 0;
                }
            }
            if (faceMove) {
                setFacing(i, (byte) (dominantMask(dx, dy)), false);
            }
        }
        return true;
    }

    /**
     * While updatesEnabled is on, the selected unit's facing changes only when force is set.
     */
    public static final void setFacing(int i, byte facing, boolean force) {
        if (i + 60 == selectedUnit && updatesEnabled && !force) {
            return;
        }
        // The timer restarts only on a real change, which starts updateUnit's 500 window.
        if (facing != unitFacing[i]) {
            facingTime[i] = getPosB();
        }
        if (i + 60 == selectedUnit) {
            updateCamera(false);
        }
        unitFacing[i] = facing;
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
        int dy = attackY[i] - (topEdge[m] + heights[m]);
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
                baseSpeed = unitScale12;
                break;
            case 64:
                baseSpeed = maxUnits;
                // Kind 64 speeds up with attackTimer up to 1000. At 0 the speed is 1, and at 500 it
                // is 1 plus half of maxUnits.
                if (attackTimer[m] < 1000) {
                    baseSpeed = 1 + baseSpeed * (attackTimer[m]) / 1000;
                }
                break;
        }
        int dist = scaleForDistance(dx, dy, baseSpeed);
        moveUnit(m, divFixed(dx, dist),
                divFixed(dy, dist), true, false);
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
        if (staticCount == 60) {
            return -1;
        }
        int n = findFreeSlot(0);
        staticCount++;
        // The kind and the draw entry are set before placement because removeEntity reads the kind
        // and closes the draw list.
        unitKinds[n] = (byte) ntype;
        registerSlot(n);
        attackTimer[n] = Integer.MAX_VALUE;
        if (getLevelIndex() == 4
                && (ntype == 40 || ntype == 41)) {
            rewardSlot = n;
        }
        if (!placeEntity(n, x, y, width, height)) {
            return -1;
        }
        // Kinds above 39 get active state 2, all others 1.
        if (ntype > 39) {
            objectHealth[n] = 2;
        } else {
            objectHealth[n] = 1;
        }
        return n;
    }

    /**
     * Spawns a unit into the given group and raises that group's unit count, which removeEntity
     * lowers again.
     */
    public static final int spawnMobile(int type, int x, int y, byte group) {
        if (activeUnits == 30) {
            return -1;
        }
        int u = findFreeSlot(60);
        int i = u - 60;
        buildingFlag[i] = (byte) (getFrameCell(9, type, 1));
        buildingLastHit[i] = -1;
        unitFrame[i] = 0;
        unitGroup[i] = group;
        attackTimer[u] = Integer.MAX_VALUE;
        groupSize[group]++;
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
        int scale = toWorld(getFrameCell(9, type, 0));
        int size = mulFixed(scale, tileSize);
        if (!placeEntity(u, x, y, size, size)) {
            return -1;
        }
        if (type == 0 && updatesEnabled) {
            updateCamera(true);
            return u;
        }
        if (type == 10) {
            unitFacing[i] = (byte) dominantMask(cursorX - leftEdge[u],
                    cursorY - topEdge[u]);
            return u;
        }
        unitFacing[i] = 4;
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

    public static final int spawnEffect(int ntype, int radius, int x, int y, int targetX, int targetY, int unit, int param, int extra) {
        if (effectCount == 35) {
            return -1;
        }
        int size = mulFixed(radius, tileSize);
        int n = findFreeSlot(90);
        int i = n - 90;
        ownerUnit[i] = unit;
        effectParam[i] = param;
        damageB[i] = extra;
        itemTimes[i] = getPosA();
        attackTimer[n] = Integer.MAX_VALUE;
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

    public static final void setAttackTarget(int effect, int x, int y) {
        attackX[effect] = x;
        attackY[effect] = y;
        if (x == -1 || y == -1) {
            attackRadius[effect] = -1;
            return;
        }
        // dx goes in the high word. dy is masked so a negative value does not fill the high word
        // with sign bits.
        int angle = angleFromPacked(((long) (x - unitX[effect + 90]) << 32)
                | ((y - unitY[effect + 90]) & 0xffffffffL));
        // A -1 coordinate means no target, and the radius is then -1 too.
        attackRadius[effect] = angle + 45;
    }

    public static final boolean placeEntity(int n, int x, int y, int width, int height) {
        // x and y are the right and bottom edges, and the box runs back by width and height.
        if (x < 0 || x - width > worldWidth || y < 0 || y - height > worldHeight) {
            removeEntity(n);
            return false;
        }
        unitX[n] = x;
        unitY[n] = y;
        leftEdge[n] = x - width;
        topEdge[n] = y - height;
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
            int dist = mulFixed(sx - (widths[s] >> 1), sy - (heights[s] >> 1));
            // k marks the hole. Each entry found behind s moves into it, and s finally takes the
            // last hole.
            int k = i;
            for (int c = i + 1; c < 125 && drawOrder[c] != -1; c++) {
                int other = drawOrder[c];
                if (leftEdge[other] < sx
                        && topEdge[other] < sy
                        && (leftEdge[s] > unitX[other]
                        || topEdge[s] > unitY[other]
                        || dist > mulFixed(unitX[other] - (widths[other] >> 1),
                        unitY[other] - (heights[other] >> 1)))) {
                    drawOrder[k] = other;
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
            staticCount--;
            if (unitKinds[n] == 14 
                    && n == pickupSlot) {
                pickupSlot = -1;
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
            int unitIndex = n - 60;
            // This is checked before the decrement below, so level 1 means the unit is its group's
            // last.
            if (tutorialStep == 1 
                    && unitGroup[unitIndex] > 0 
                    && groupKind[unitGroup[unitIndex]] == 9 
                    && groupSize[unitGroup[unitIndex]] == 1) {
                showGameOver();
            }
            if (unitGroup[unitIndex] != -1) {
                groupSize[unitGroup[unitIndex]]--;
            }
        } else {
            int owner;
            byte kind;
            if ((kind = unitKinds[n]) < 49 || kind > 50) {
                activeBuildings--;
            }
            if (n == noticeEffect) {
                noticeEffect = -1;
                clearNotices();
            }
            int effect = n - 90;
            // ownerUnit holds the shooter's unit number, so its slot is owner + 60.
            if (kind == 67) {
                if ((owner = ownerUnit[effect]) != -1 
                        && unitKinds[owner + 60] != -1) {
                    setOrder(owner, (byte) 0, -1, false);
                }
            } else if (kind == 68) {
                if ((owner = ownerUnit[effect]) != -1 
                        && unitKinds[owner + 60] != -1) {
                    unitFrame[owner] = 0;
                    if (buildingMode[owner] == 1) {
                        setOrder(owner, (byte) 0, -1, false);
                    }
                }
            } else if (kind >= 62 && kind <= 66
                    && damageB[effect] == 0) {
                if (comboCount >= 4) {
                    combo = comboCount;
                    updateCountNotice();
                }
                comboCount = 0;
            } else if (currentStage == 9 && kind == 50) {
                awardMarkerScore((difficulty == 1) ? 75 : 50, n);
            }
            if (activeEffect == n) {
                activeEffect = -1;
            }
            effectCount--;
        }
        unitKinds[n] = -1;
        // Close the gap left in the draw list
        boolean found = false;
        for (int i = 0; i < 124; i++) {
            if (drawOrder[i] == n) {
                found = true;
            }
            if (found) {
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
        int y = topEdge[n];
        int right = unitX[n];
        int bottom = unitY[n];
        int backLeft = x - (lastDx[n] >> 1);
        int backTop = y - (lastDy[n] >> 1);
        int backRight = backLeft + widths[n];
        int backBottom = backTop + heights[n];
        for (int m = 0; m < 30 + 60; m++) {
            if (unitKinds[m] == -1
                    || m == n
                    || (m >= 60
                    && ownerUnit[n - 90] == m - 60)) {
                continue;
            }
            // Skip m when it overlaps neither box.
            if ((right < leftEdge[m]
                    || unitX[m] < x
                    || bottom < topEdge[m]
                    || unitY[m] < y)
                    && (backRight < leftEdge[m]
                    || unitX[m] < backLeft
                    || backBottom < topEdge[m]
                    || unitY[m] < backTop)) {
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
        int unit;
        if (n >= 90 || n < 60) {
            return 0;
        }
        // Each frame row holds 13 facings: facing 4 on frame 2 gives sprite 30. Statics and
        // effects always use 0.
        return unitFacing[unit = n - 60] + unitFrame[unit] * 13;
    }

    /**
     * Returns false only when the selected unit sits exactly on its group's point. It returns true
     * otherwise, and also when no unit is selected.
     */
    public static final boolean isSelectedAtHome() {
        if (selectedUnit == -1) {
            return true;
        }
        byte group = unitGroup[selectedUnit - 60];
        if (unitX[selectedUnit] == groupTargetX[group]
                && unitY[selectedUnit] == groupTargetY[group]) {
            return false;
        }
        return true;
    }

    public static final void setUnitState(int group, byte newState, int enemy, boolean override) {
        // Group kind 5 is locked for 3000 time units after it starts. Kind 10 changes only when
        // override is set.
        if ((groupKind[group] == 5 && getPosB() < buildingStart[group] + 3000)
                || (groupKind[group] == 10 && !override)) {
            return;
        }
        groupKind[group] = newState;
        buildingStart[group] = getPosB();
        // State 7 moves the point to the faction's base tile and gives order 4 to units in modes
        // 0, 5 and 11.
        if (newState == 7) {
            locateTile(groupWaypoint[group]);
            groupTargetX[group] = baseX;
            groupTargetY[group] = baseY;
            for (int j = 0; j < 30; j++) {
                if (unitGroup[j] != group) {
                    continue;
                }
                if (buildingMode[j] == 0
                        || buildingMode[j] == 11
                        || buildingMode[j] == 5) {
                    setOrder(j, (byte) 4, -1, false);
                }
            }
        }
        // The point goes to the nearest target of enemy. The cursor is used instead when there is
        // none or when that target is the selected unit.
        if (newState == 10) {
            int targetSlot = -1;
            if (enemy != -1) {
                targetSlot = findTarget(enemy);
            }
            if (targetSlot != -1
                    && targetSlot != selectedUnit) {
                groupTargetX[group] = leftEdge[targetSlot];
                groupTargetY[group] = topEdge[targetSlot];
            } else {
                groupTargetX[group] = cursorX;
                groupTargetY[group] = cursorY;
            }
        }
        if (newState <= 4) {
            for (int j = 0; j < 30; j++) {
                if (unitGroup[j] == group) {
                    unitFrame[j] = 0;
                }
            }
        }
    }

    public static final void setOrder(int unit, byte newMode, int target, boolean override) {
        if (unit == -1) {
            return;
        }
        // Kind-10 units never take mode 0.
        if (unitKinds[unit + 60] 
                == 10 && newMode == 0) {
            return;
        }
        // Modes 9 and 12 are replaced only when override is set.
        if (!override) {
            if (buildingMode[unit] == 9
                    || buildingMode[unit] == 12) {
                return;
            }
        }
        unitStateTime[unit] = getPosB();
        buildingMode[unit] = newMode;
        unitTarget[unit] = target;
    }

    /**
     * Picks the closest unit by summed x and y distance to its centre (dx 3 and dy 4 give 7). The
     * selected unit and units with attackTimer below MAX_VALUE are skipped.
     */
    public static final int findNearestUnit(int x, int y, int threshold) {
        int minDist = Integer.MAX_VALUE;
        int n = -1;
        for (int i = 60; i < 30 + 60; i++) {
            if (unitKinds[i] == -1
                    || i == selectedUnit
                    || attackTimer[i] < Integer.MAX_VALUE) {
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


	public static int runState;
	private static boolean firstRun = true;
	public static final int[] config = new int[91];
	public static int frameCount;
	public static int tickCount;
	private static short[][] shortTables;
	public static int selection;
	private static int bufferSize;
	private static String pendingMessage;
	private static String lastMessage;
	public static int menuIndex;
	private static boolean started;
	private static Effect currentEffect;
	public static int isoOffset;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int popupDx;
	public static int popupDy;
	public static int timeBonus;
	public static int healthBonus;
	public static int[] entityState;
	public static int[] entityVx;
	public static int[] entityVy;
	public static int[] entityFrame;
	public static int[] entityAnim;
	public static int[] entityDir;
	public static int[] entityFlags;
	public static int[] entityTargetX;
	public static int[] entityTargetY;
	public static String[] notices;
	public static int blockingEffect = -1;
	public static int halfTile;
	public static int offsetX;
	public static int offsetY;
	public static int mapTop;
	public static int mapLeft;
	public static boolean playerNearTop;
	public static int mapWidth;
	public static int mapHeight;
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
	public static int previousScore;
	public static int[] highScores;
	public static boolean newHighScore;
	public static int strikeCountdown;
	public static int strikeKind;
	public static int strikeTile;
	public static int bonusProgress;
	public static boolean comboActive;
	public static int lastKilled;
	public static int kills;
	public static int lastHitEntity;
	public static int lastHitEffect;
	public static int levelTimer;
	public static int levelTime;
	public static int pendingItem;
	public static int itemTimer;
	public static boolean itemActive;
	public static int buildState;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	public static int hudHeight;
	public static String noticeText;
	public static int loadTotal;
	public static int loadProgress;
	public static int loadTimer;
	public static int resumeState;
	public static boolean resumePending;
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
				attackTimer[noticeEffect] = 2000;
			}
		} else if (getActiveNoticeIndex() == type) {
			attackTimer[noticeEffect] = 2000;
		}
		switch (type) {
			case 0:
				if (tutorialStep <= 1 && itemCount > computeScore()) {
					setText(getString(117));
					replacePlaceholders(textBuffer, 0, String.valueOf(itemCount));
					notices[type] = textBuffer.toString();
				} else {
					// the status line that showGameOver, showLevelComplete and setStatusText set
					notices[type] = statusText;
				}
				// Type 0 stays up longer, overriding the 2000 set above.
				if (noticeEffect != -1) {
					attackTimer[noticeEffect] = 3000;
				}
				break;
			case 1:
				notices[type] = getCommandLabel();
				break;
			case 2:
				updateCountNotice();
				break;
			case 3:
				setText(getString(117));
				replacePlaceholders(textBuffer, 0, String.valueOf(itemCount));
				notices[type] = textBuffer.toString();
				break;
			default:
				notices[type] = getString(116 + type);
				break;
		}
		return noticeEffect;
	}

	public static final void updateCountNotice() {
		setText(getString(116));
		// Shows the combo once it reaches 4, otherwise the kill count.
		replacePlaceholders(textBuffer, 0, String.valueOf(combo >= 4 ? combo : kills));
		notices[2] = textBuffer.toString();
	}

	// Enemy slots start at entity index 60.
	public static final int findEnemySlot(int id) {
		// Returns -1 when no enemy has this id. Only the first match counts.
		int slot = -1;
		for (int index = 0; index < 30; index++) {
			if (unitGroup[index] == id) {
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

	public static final String getMessageText() {
		return notices[getActiveNoticeIndex()];
	}

	public static final int findTarget(int enemy) {
		int target = selectedUnit;
		int slot = enemy + 60;
		// A forced target applies only to enemies whose id has bit 0 set.
		if (altTarget != -1 && (unitGroup[enemy] & 1) == 1) {
			target = altTarget;
		} else if (getLevelIndex() == 15 && unitKinds[slot] != 9) {
			// Pick whichever is nearest: the player or another entity of type 9.
			int dx;
			int dy;
			int best = ((dx = cursorX - unitX[slot]) < 0 ? -dx : dx) + ((dy = cursorY - unitY[slot]) < 0 ? -dy : dy);
			for (int index = 0; index < 30; index++) {
				int other = index + 60;
				if (unitKinds[other] != -1 && other != slot && unitKinds[other] == 9) {
					int ox;
					int oy;
					int distance = ((ox = unitX[other] - unitX[slot]) < 0 ? -ox : ox) + ((oy = unitY[other] - unitY[slot]) < 0 ? -oy : oy);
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
		if (baseIndex != -1 && (effect = spawnEffect(58, 1, unitX[baseIndex], unitY[baseIndex], -1, -1, -1, value, -1)) != -1) {
			attackTimer[effect] = 1600;
			removeEntity(baseIndex);
		}
	}

	public static final void updateCamera() {
		// Subtracting halfTile centres the view on the player's tile rather than its corner.
		int offset = halfTile;
		worldToScreen(cursorX - offset, cursorY - offset);
		int playerIsoX = AppTHQDAHC.cameraTargetX;
		int playerIsoY = AppTHQDAHC.cameraTargetY;
		// Set from the player's position before cameraTargetY is overwritten by the target conversion
		// below.
		playerNearTop = AppTHQDAHC.cameraTargetY - mapTop <= 152;
		worldToScreen(hudX, hudY);
		// Ease one sixteenth of the way towards the camera target.
		int x = playerIsoX - (playerIsoX - AppTHQDAHC.cameraTargetX) / 16;
		int y = playerIsoY - (playerIsoY - AppTHQDAHC.cameraTargetY) / 16;
		if (Popups.shaking) {
			x += -1 + randomBelow(3);
			y += -1 + randomBelow(3);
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
		offsetX = x - 120;
		offsetY = y - 152;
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
		if (backBuffer == null) {
			backBuffer = Image.createImage(322, 322);
			mapGraphics = backBuffer.getGraphics();
		}
	}

	public static final void initMapView() {
		createMapBuffer();
		mapTick = 0;
		// The map's top-left screen corner is the iso position of world point (0, scaled
		// constant), plus one pixel.
		worldToScreen(0, toWorld(getConstant(51842)));
		mapTop = cameraTargetY + 1;
		mapLeft = cameraTargetX + 1;
		halfTile = getFrameCell(9, 0, 0) >> 1;
	}

	// Stand-in: the code keeps this constant behind an encoding that is not decoded here, so every
	// key gives 0.
	public static final int getConstant(int key) {
		return 0;
	}

	/**
	 * Scans rows top to bottom and stops at the first match. When no match exists, baseX and
	 * baseY keep their old values.
	 */
	public static final void locateTile(int id) {
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				if (getObject(col, row) == id) {
					long position;
					// tileToWorld packs x in the high 32 bits and y in the low 32 bits.
					baseX = (int) ((position = tileToWorld(col, row)) >> 32);
					baseY = (int) position;
					return;
				}
			}
		}
	}

	public static final void locateObjectTile(int id) {
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				if (getObject(col, row) == id) {
					cursorCol = col;
					cursorRow = row;
					return;
				}
			}
		}
	}

	/**
	 * Isometric layout: each column moves a tile 17 px right and 17 px down, and each row moves it
	 * 17 px left and 17 px down. For example, row 1, column 0 lands at x = isoOffset - mapLeft -
	 * 17, y = 17 - mapTop.
	 */
	public static final void drawMap(Graphics graphics, int offsetX, int offsetY) {
		int width = AppTHQDAHC.mapWidth;
		int height = AppTHQDAHC.mapHeight;
		for (int row = 0; row < height; row++) {
			// Screen positions are kept in tenths of a pixel.
			int screenY = -mapTop * 10 + row * 170;
			int screenX = isoOffset * 10 - mapLeft * 10 - row * 170;
			for (int col = 0; col < width; col++) {
				int x = screenX / 10;
				int y = screenY / 10;
				int drawX = x + offsetX;
				int drawY = y + offsetY;
				drawTileDecoration(graphics, col, row, drawX, drawY);
				byte object;
				if ((object = getObject(col, row)) >= 80) {
					drawIconSprite(graphics, object - 80, drawX, drawY + 12);
					// Every object from 80 up except 82 also registers a 24 by 24 hotspot, centred
					// on its tile in world space.
					if (object != 82) {
						createStatic(70, toWorld(24), toWorld(24), (int) (tileToWorld(col, row) >> 32) + toWorld(12), (int) tileToWorld(col, row) + toWorld(12));
					}
				} else if (object == 76) {
					paintSprite(graphics, 42, drawX, drawY);
				} else if (object == 75) {
					paintSprite(graphics, 69, drawX, drawY);
				}
				screenX += 170;
				screenY += 170;
			}
		}
		// Second pass repaints every object 75 sprite over all tiles, so later tiles cannot cover
		// it. This pass ignores offsetX and offsetY.
		for (int row = 0; row < height; row++) {
			int screenY = -mapTop * 10 + row * 170;
			int screenX = isoOffset * 10 - mapLeft * 10 - row * 170;
			for (int col = 0; col < width; col++) {
				int x = screenX / 10;
				int y = screenY / 10;
				if (getObject(col, row) == 75) {
					paintSprite(graphics, 69, x, y);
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
			paintSpriteAt(mapGraphics, frame, x - mapLeft, y - mapTop, flags);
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
		if (!isKeyHeld(6) && !isKeyDown(56)) {
			return false;
		}
		return true;
	}

	public static boolean isUpPressed(boolean repeat) {
		if (!isKeyHeld(1) && !isKeyDown(50)) {
			return false;
		}
		return true;
	}

	public static boolean isLeftPressed(boolean repeat) {
		if (!isKeyHeld(2) && !isKeyDown(52)) {
			return false;
		}
		return true;
	}

	public static boolean isRightPressed(boolean repeat) {
		if (!isKeyHeld(5) && !isKeyDown(54)) {
			return false;
		}
		return true;
	}

	public static boolean isFirePressed() {
		// Fire also accepts keypad 5 and 7.
		if (!isKeyHeld(8) && !isKeyDown(53) && !isKeyDown(55)) {
			return false;
		}
		return true;
	}

	public static void startTitleSound() {
		playSound(0);
	}

	public static void startAltSound() {
		playSound(2);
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
		playSound(sound);
	}

	public static void stopLevelSound() {
		resetSound();
	}

	public static int getOptionCount() {
		return 4;
	}

	public static String getMenuLabel(int index) {
		return getString(66 + index);
	}

	public static String getModeName() {
		return getString(56 + currentLine);
	}

	public static final String getStageName() {
		return getString(66 + currentLine);
	}

	public static String getStageHeading() {
		return getString(56 + currentLine);
	}

	public static final int getLevelIndex() {
		return currentStage;
	}

	public static void enableSound() {
		setSoundEnabled(true);
	}

	public static void disableSound() {
		setSoundEnabled(false);
	}

	public static void toggleSound() {
		setSoundEnabled(!isSoundOn());
		markDirty(true);
	}

	/**
	 * Volume takes one byte; loadVolume reads the same byte back.
	 */
	public static final int saveVolume(byte[] data, int offset) {
		data[offset++] = (byte) currentSoundVolume();
		return offset;
	}

	public static final int loadVolume(byte[] data, int offset) {
		setMusicState(data[offset++]);
		return offset;
	}

	public static void reloadTexts() {
		loadEntryTable();
	}

	public static void applyLanguage() {
		setLanguageIndex(getLanguageIndex());
	}

	public static boolean hasLanguageChoice() {
		if (getLanguageCount() > 1) {
			return true;
		}
		return false;
	}

	public static void enterStateIfIdle() {
		if (!Effect.isPlaying()) {
			setPendingAction(59);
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
		int phase = getTicks() / 3;
		int height = getFontHeight(font);
		int width = measureChars(font, text, start, length);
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
			int offsetY = sinScaled(phase + x * 600 / 240, height / 6);
			if (glow) {
				saveClip(graphics);
				// From the second character on, the glow is clipped to start just left of it, so
				// it cannot spill over earlier characters.
				if (index > 0) {
					setClipRect(graphics, x - 1, 0, width, 304);
				}
				// Indexes effectParam at noticeEffect - 90, so it needs a live notice effect at
				// slot 90 or above.
				fillRoundedSquare(Resources.noticeGlowColors[effectParam[noticeEffect - 90]], x - (glowSize >> 3) - 1, y + (glowSize >> 3) + offsetY - (glowSize >> 1), glowSize);
				restoreClip(graphics);
			}
			x += drawTextObject(font, graphics, text, start + index, 1, x, y + offsetY, charAnchor) + 1;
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

	public static final void setMessage(String message) {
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
			if ((progress = min(100, getProgress() * 100 / 500)) < 100) {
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
			setPendingAction(68);
			dialogPending = false;
			return true;
		}
		if (popupPending) {
			setPendingAction(65);
			popupPending = false;
			return true;
		}
		return false;
	}

	public static String getPendingMessage() {
		return popupMessage;
	}

	public static String getCurrentText() {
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
		markDirty(true);
	}

	public static final String getCurrentDialogText() {
		setText(getString(dialogTexts[dialogLine]));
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
			addDialogLine(201 + index, getFrameCell(12, index, 0));
		}
	}

	public static String getHelpTitle() {
		return getCurrentDialogText();
	}

	public static String getTitleText() {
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

	public static String getTotalText() {
		setText(getString(213));
		replacePlaceholders(textBuffer, 0, String.valueOf(score));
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
		awardScore(points, leftEdge[marker], topEdge[marker]);
	}

	public static final void awardScore(int points, int x, int y) {
		worldToScreen(x, y);
		screenToWorld(cameraTargetX, 0);
		int effect;
		if ((effect = spawnEffect(52, 1, x, y, popupDx, popupDy, -1, points, -1)) != -1) {
			attackTimer[effect] = 1500;
		}
		// Popup coordinates are fixed point with 12 fraction bits, raised 48 scaled units above
		// the point.
		Popups.addScore(cameraTargetX << 12, cameraTargetY - scaleVertical(48) << 12, points);
		score += points;
	}

	// Only awardScore uses this, for a screen-pixel lift. The layout is fixed at 240 by 304, so the
	// value is returned unscaled.
	public static final int scaleVertical(int value) {
		return value;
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
				score += getBaseScore();
			} else {
				score += getLosePenalty();
			}
			score += getAccuracyBonus();
			score += getWorldBonus();
		} else {
			score += getShotBonus();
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
		strikeTile = -1;
		bonusProgress = 0;
		strikeCountdown = 0;
		strikeKind = -1;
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
		buildState = (byte) getFrameCell(9, 10, 1);
	}


    private static int screenMode = 2;
    private static byte[][] levelData;
    private static short[][] mapTiles;
    public static int[] unitFrames;
    public static int[] unitStates;
    public static int enemyCount;
    public static int lastTurnTime;
    public static int bossHealth;
    public static boolean shieldVisible;
    private static int recordIndex;
    public static int idleDuration;
    public static int actionType;
    public static int actionLevel;
    public static int rewardCount;
    public static byte pickupType;
    public static int sequenceStep;
    public static int activeUnits2;
    public static int shotCount;
    public static int shotHits;
    public static int maxCombo;
    public static int statusCode;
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
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        // strikeTile is the pending target tile, and -1 means no strike is pending. strikeCountdown
        // counts down by the time that has passed and is held at 0.
        if (strikeTile != -1) {
            strikeCountdown -= getPosB() - lastTurnTime;
            strikeCountdown = max(0, strikeCountdown);
            if (strikeCountdown == 0) {
                locateTile(strikeTile);
                int strikeX = baseX + toWorld(12);
                int strikeY = baseY + toWorld(12);
                for (int i = 0; i < 30; i++) {
                    int kind;
                    // Kind -1 marks an empty slot, and kind 0 is never struck.
                    if (((kind = unitKinds[60 + i]) != -1) && (kind != 0)) {
                        int dx = strikeX - (unitX[60 + i] - (widths[60 + i] >> 1));
                        int dy = strikeY - (unitY[60 + i] - (heights[60 + i] >> 1));
                        // A strikeKind of -1 strikes every kind; otherwise only that kind is
                        // struck. The area is a square of hitRadius around the tile centre.
                        if ((strikeKind == -1) || (strikeKind == kind)) {
                            if (((dx < 0 ? -dx : dx) <= hitRadius) && ((dy < 0 ? -dy : dy) <= hitRadius)) {
                                killUnit(60 + i);
                            }
                        }
                    }
                }
                // Both are cleared so that each strike fires only once.
                strikeTile = -1;
                strikeKind = -1;
            }
        }
    }

    /**
     * Schedules a strike on tile once delay has run down; kind is the unit kind it hits, where -1
     * means any kind.
     */
    public static final void setTarget(int tile, int delay, int kind) {
        strikeTile = tile;
        strikeCountdown = delay;
        strikeKind = kind;
        randomizeNoiseFrames();
    }

    /**
     * Puts a popup effect on the unit and destroys it.
     * @param index the index
     */
    public static final void killUnit(int index) {
        int effect;
        // Integer.MAX_VALUE in attackTimer marks a live unit. Units that are dying or already
        // finished carry a real countdown and are skipped, so nobody is scored twice.
        if (attackTimer[index] == Integer.MAX_VALUE) {
            if ((effect = spawnEffect(56, 1, unitX[index], unitY[index], -1, -1, -1, -1, -1)) != -1) {
                attackTimer[effect] = 1600;
            }
            if (tutorialStep == 1) {
                if (((unitGroup[index - 60] > 0) && (groupKind[unitGroup[index - 60]] == 9)) && (groupSize[unitGroup[index - 60]] == 1)) {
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
        attackCooldown = idleDuration;
        shotCount++;
        int fromX = unitX[selectedUnit] - (widths[selectedUnit] >> 1);
        int fromY = unitY[selectedUnit] - (heights[selectedUnit] >> 1);
        int angle = computeAimAngle();
        long pack = 0;
        int toY = 0;
        int toX = 0;
        switch (actionType) {
            case 0:
                pack = packVector(angle, maxRange);
                fireProjectile(fromX, fromY, fromX + ((int) (pack >> 32)), fromY + ((int) pack), 30 * actionLevel, true);
                break;
            case 1:
            case 4:
                int power = 30 * actionLevel;
                pack = packVector(angle, maxRange);
                toX = fromX + ((int) (pack >> 32));
                toY = fromY + ((int) pack);
                spawnEffect(62 + actionType, toWorld(getFrameCell(11, actionType, 2)), fromX, fromY, toX, toY, selectedUnit - 60, power, 0);
                worldToScreen(fromX, fromY);
                // worldToScreen writes its result into the static camera fields. The first result is
                // copied into these locals before the second call overwrites it.
                int fromScreenX = AppTHQDAHC.cameraTargetX;
                int fromScreenY = AppTHQDAHC.cameraTargetY;
                worldToScreen(toX, toY);
                Effects.addTrail(fromScreenX, fromScreenY, AppTHQDAHC.cameraTargetX, AppTHQDAHC.cameraTargetY, 100);
                break;
            case 2:
                pack = packVector(angle, maxRange);
                toX = fromX + ((int) (pack >> 32));
                toY = fromY + ((int) pack);
                int effect;
                if ((effect = spawnEffect(62 + actionType, toWorld(getFrameCell(11, actionType, 2)), fromX, fromY, toX, toY, selectedUnit - 60, 30 * actionLevel, 0)) != -1) {
                    attackTimer[effect] = 2660;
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
        // While no action is selected, idleDuration is -1. That value is copied into
        // attackCooldown, and updateTurn only counts down from above 0, so this stays false until an
        // action is chosen.
        if (attackCooldown == 0) {
            return true;
        }
        return false;
    }

    public static final void setSelection(int type, int level) {
        actionType = type;
        actionLevel = level;
        if (actionType != -1) {
            // The cooldown is stat column 1 minus 1. For example, 5 gives 4.
            idleDuration = getFrameCell(11, actionType, 1) - 1;
        } else {
            idleDuration = -1;
        }
        if (updatesEnabled) {
            Effects.releaseTargetDiscs();
        }
    }

    public static final boolean tryAttack(int shot, int tile) {
        byte kind;
        if (((objectHealth[tile] != 0) && ((kind = unitKinds[shot]) != 14)) && ((unitKinds[tile] < 11) || (unitKinds[tile] > 13))) {
            if (kind == 68) {
                if ((altTarget != -1) && (altTarget == tile)) {
                    setOrder(ownerUnit[shot - 90], (byte) 2, altTarget, false);
                }
                removeEntity(shot);
                return true;
            }
            int weapon = kind - 62;
            int stats = getFrameCell(11, weapon, 0);
            int power = effectParam[shot - 90];
            // A weapon type below 5 collects a pickup (kind 14). Bit 4 of the stat decides whether
            // the projectile is used up.
            if ((unitKinds[tile] == 14) && (weapon < 5)) {
                executeCommand();
                worldToScreen(leftEdge[tile], topEdge[tile]);
                Effects.showPickup(cameraTargetX, cameraTargetY, pickupType);
                removeEntity(tile);
                if ((stats & 4) == 4) {
                    removeEntity(shot);
                    return true;
                }
                return false;
            }
            // Weapon types below 5 pass through the boss target. Higher types damage it and are
            // consumed.
            if (tile == altTarget) {
                if (weapon < 5) {
                    return false;
                }
                destroyTile(tile);
                removeEntity(shot);
                return true;
            }
            if (weapon == 2) {
                // The radius factor is power times 2 divided by 30, rounded down. For example, 45
                // gives 3, which becomes a radius of toWorld(72) in damageArea.
                explodeAt((effectParam[shot - 90] * 2) / 30, unitX[shot], unitY[shot]);
                removeEntity(shot);
                return true;
            }
            if (weapon == 0) {
                if (power >= 50) {
                    destroyTile(tile);
                }
            }
            // When the power check above has already cleared the tile, neither the flag bits nor
            // projectile removal apply.
            if (objectHealth[tile] != 0) {
                if ((stats & 1) == 1) {
                    destroyTile(tile);
                }
                if ((stats & 4) == 4) {
                    removeEntity(shot);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public static final boolean tryAbility(int shot, int unit) {
        int kind;
        if ((kind = unitKinds[shot]) == 68) {
            int owner = ownerUnit[shot - 90];
            if (unit == selectedUnit) {
                setOrder(owner, (byte) 2, unit, false);
            }
            removeEntity(shot);
            return true;
        }
        boolean consumed = false;
        if (attackTimer[unit] == Integer.MAX_VALUE) {
            int weapon;
            // Each projectile of type below 5 is counted once. Its damageB is set to -1 so later
            // hits do not count again.
            if (((weapon = kind - 62) < 5) && (damageB[shot - 90] == 0)) {
                shotHits++;
                damageB[shot - 90] = -1;
            }
            int stats = getFrameCell(11, weapon, 0);
            if (weapon == 0) {
                consumed = true;
            } else if (weapon == 2) {
                explodeAt((effectParam[shot - 90] * 2) / 30, unitX[shot], unitY[shot]);
            } else if (weapon == 4) {
                setOrder(unit - 60, (byte) 9, -1, true);
            } else if (weapon == 5) {
                // Type 5 ignores units of kind 6 and up and keeps flying.
                if (unitKinds[unit] >= 6) {
                    return false;
                }
            }
            if ((stats & 2) == 2) {
                attackUnit(unit, shot, true);
            }
            if ((stats & 8) == 8) {
                consumed = true;
            }
        }
        if (consumed) {
            removeEntity(shot);
        }
        return consumed;
    }

    /**
     * Fires a missile from unit {@code unit + 60} towards the target, aimed along the
     * negated angle of their offset.
     */
    public static final boolean launchMissile(int unit, int target) {
        if (target != -1) {
            int x = unitX[60 + unit];
            int y = unitY[60 + unit];
            // The x offset goes in the high 32 bits and the y offset in the low 32 bits, the same
            // layout packVector returns. The mask stops a negative y from sign-extending over the
            // x half.
            long delta = (long) (leftEdge[target] - leftEdge[60 + unit]) << 32 | ((topEdge[target] - topEdge[60 + unit]) & 0xFFFFFFFFL);
            long pack = packVector(-angleFromPacked(delta), maxRange);
            if (spawnEffect(68, toWorld(3), leftEdge[60 + unit], topEdge[60 + unit], x + ((int) (pack >> 32)), y + ((int) pack), unit, target, -1) != -1) {
                setOrder(unit, (byte) 1, -1, false);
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
    public static final void resizeShot(int index) {
        // Only projectile kinds 62, 63 and 66 are resized.
        if (((unitKinds[index] == 63) || (unitKinds[index] == 66)) || (unitKinds[index] == 62)) {
            if (selectedUnit != -1) {
                worldToScreen(unitX[selectedUnit], unitY[selectedUnit]);
                int fromX = cameraTargetX;
                int fromY = cameraTargetY;
                worldToScreen(unitX[index], unitY[index]);
                int x = cameraTargetX;
                int y = cameraTargetY;
                int scale = getShotSize(effectParam[index - 90]);
                int dx = x - fromX;
                int dy = y - fromY;
                int spread = divFixed(scale, isqrt(dx * dx + dy * dy));
                // The size is at least 7 before scaling. The position shifts by half the size
                // change, so the sprite stays centred.
                int size = mulFixed(toWorld(max((spread < 0 ? -spread : spread) + 6, 7)), tileSize);
                placeEntity(index, unitX[index] + ((size - widths[index]) / 2), unitY[index] + ((size - heights[index]) / 2), size, size);
            }
        }
    }

    public static final int getShotSize(int power) {
        // The result is never below 5. For example, 40 gives 8 and 10 gives 5.
        return max(power / 5, 5);
    }

    /**
     * @param weapon the weapon type, or -1
     * @return the score, scaled by the current combo
     */
    public static final int getCost(int weapon) {
        int points = 50;
        if (weapon != -1) {
            points = getFrameCell(11, weapon, 3);
        }
        // The multiplier comes from row min(comboCount, 10), divided by 10. For example, base 50
        // with a multiplier of 15 gives 75.
        return (points * getFrameCell(10, min(comboCount, 10), 0)) / 10;
    }

    public static final void explodeAt(int size, int x, int y) {
        int effect;
        if ((effect = spawnEffect(51, 4, x, y, -1, -1, -1, size, -1)) != -1) {
            attackTimer[effect] = 5000;
            damageArea(size, x, y, false);
            triggerNearbyAlerts(effect);
        }
    }

    public static final void damageArea(int size, int x, int y, boolean finish) {
        // For example, size = 3 gives a radius of toWorld(72). The selected unit and empty slots
        // are never damaged here.
        int radius = toWorld(24 * size);
        for (int slot = 0; slot < 90; slot++) {
            if (((unitKinds[slot] != -1) && (slot != selectedUnit)) && isWithinRadius(x - (unitX[slot] - (widths[slot] >> 1)), y - (unitY[slot] - (heights[slot] >> 1)), radius)) {
                // Slots below 60 are tiles. Slots 60 to 89 are units.
                if (slot < 60) {
                    destroyTile(slot);
                } else {
                    // With finish set, a unit with more than one hit left drops to one, so this
                    // blast finishes it.
                    if (finish && (buildingFlag[slot - 60] > 1)) {
                        buildingFlag[slot - 60] = 1;
                    }
                    attackUnit(slot, -1, true);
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
            livesLeft--;
            deathCount++;
            int effect = spawnEffect(71, 0, unitX[selectedUnit], unitY[selectedUnit], -1, -1, selectedUnit, 0, -1);
            if (effect != -1) {
                attackTimer[effect] = 3000;
            }
            allowRally = true;
            elapsedFrames = getPosA();
            activeCursor.reset();
        }
    }

    public static final void destroyTile(int tile) {
        // Kinds 46 and up, inactive tiles and pickups are left alone. The alert below still fires.
        if ((!(unitKinds[tile] >= 46) && (objectHealth[tile] != 0)) && (unitKinds[tile] != 14)) {
            int left = leftEdge[tile];
            int top = topEdge[tile];
            int right = unitX[tile];
            int bottom = unitY[tile];
            // The effect sits midway between the tile's two corners.
            worldToScreen(left - ((left - right) / 2), top - ((top - bottom) / 2));
            if (unitKinds[tile] != 16) {
                Effects.addRubble(cameraTargetX, cameraTargetY, 30000);
            }
            if (tile == altTarget) {
                bossHealth--;
                if (bossHealth == 0) {
                    // Boss tiles take bossHealth hits. At this point bossHealth has already
                    // reached 0, so the recursive call drops it to -1 and does not recurse again.
                    // It runs the rubble, special and reward steps once more before the tile goes
                    // inactive.
                    destroyTile(tile);
                    explodeAt(2, unitX[tile], unitY[tile]);
                    showGameOver();
                    objectHealth[tile] = 0;
                }
            } else if (unitKinds[tile] != 14) {
                objectHealth[tile] = 0;
            }
            // Kinds 40 and 41 start the special only in mode 15.
            if ((getLevelIndex() == 15) && ((unitKinds[tile] == 40) || (unitKinds[tile] == 41))) {
                activateSpecial();
                Effects.showSpecial(cameraTargetX, cameraTargetY);
            }
            if ((unitKinds[tile] >= 40) && (unitKinds[tile] <= 44)) {
                explodeAt(3, unitX[tile], unitY[tile]);
            }
            // Payout happens before rewardSlot is cleared, because showRewardPopups reads this
            // tile's position through rewardSlot.
            if (tile == rewardSlot) {
                showRewardPopups();
                rewardSlot = -1;
            }
        }
        triggerNearbyAlerts(tile);
    }

    public static final void activateSpecial() {
        specialActivated = true;
        for (int i = 0; i < 30; i++) {
            int kind;
            // Every kind 8 unit becomes kind 9 and is resized to the stat for kind 9.
            if (((kind = unitKinds[i + 60]) != -1) && (kind == 8)) {
                unitKinds[i + 60] = 9;
                int stat = mulFixed(toWorld(getFrameCell(9, 9, 0)), tileSize);
                placeEntity(i + 60, unitX[i + 60], unitY[i + 60], stat, stat);
            }
        }
        beginDialog();
        addDialogLine(173, 0);
        addDialogLine(174, 2);
        addDialogLine(175, 0);
    }

    public static final void reduceHealth(int damage) {
        int unit = selectedUnit - 60;
        // The hit is ignored while buildingLastHit lies in the future, which gives an invulnerable
        // window. A value of -1 means there is no window.
        if ((buildingLastHit[unit] == -1) || (buildingLastHit[unit] < getPosB())) {
            buildingFlag[unit] -= damage;
            buildingFlag[unit] = (byte) max(0, buildingFlag[unit]);
            if (buildingFlag[unit] == 0) {
                startRetreat();
            }
        }
    }

    /**
     * @param slot the unit hit
     * @param attacker the attacking entity, or -1
     * @param showDeath whether a death effect is shown
     */
    public static final void attackUnit(int slot, int attacker, boolean showDeath) {
        if (slot == selectedUnit) {
            // When the player is the one hit, attacker must be a real index. The player's own
            // projectiles (kinds 62 to 66) do no harm.
            if ((unitKinds[attacker] <= 66) && (unitKinds[attacker] >= 62)) {
                return;
            }
            reduceHealth(4);
        } else if (attackTimer[slot] == Integer.MAX_VALUE) {
            destroyUnit(slot, attacker == -1 ? -1 : unitKinds[attacker] - 62, showDeath);
        }
    }

    /**
     * Takes one hit off a unit; when none are left the unit is scored and removed.
     *
     * @param slot the unit's slot
     * @param weapon the weapon type, or -1
     * @param showDeath whether a death effect is shown
     */
    public static final void destroyUnit(int slot, int weapon, boolean showDeath) {
        int unit = slot - 60;
        // The hit lands only after the unit's cooldown has run out. Kind 10 takes its count from
        // the shared buildState and then gets 5000 of cover. Kind 7 gets 3000.
        if (buildingLastHit[unit] <= getPosB()) {
            buildingFlag[unit]--;
            if (unitKinds[slot] == 10) {
                buildState--;
                buildingFlag[unit] = (byte) buildState;
                buildingLastHit[unit] = getPosB() + 5000;
            } else if (unitKinds[slot] == 7) {
                buildingLastHit[unit] = getPosB() + 3000;
            }
            if (buildingFlag[unit] <= 0) {
                byte group = unitGroup[unit];
                // Helpers of kind 4 or 5 above level 1 react to the death of their unit.
                if ((groupSize[group] > 1) && ((groupKind[group] == 5) || (groupKind[group] == 4))) {
                    setUnitState(group, (byte) 2, slot - 60, false);
                }
                updateCombo();
                triggerNearbyAlerts(slot);
                showDamagePopup(getCost(weapon), slot);
                if (slot == baseIndex) {
                    explodeAt(2, unitX[slot] - (widths[slot] >> 1), unitY[slot] - (heights[slot] >> 1));
                    ScriptPlayer.trackPos[0] = ScriptPlayer.scriptLength - 18;
                }
                if (showDeath) {
                    int effect;
                    if ((effect = spawnEffect(47, getFrameCell(9, unitKinds[slot], 0), unitX[slot], unitY[slot], -1, -1, -1, unitKinds[slot], -1)) != -1) {
                        attackTimer[effect] = 500;
                    }
                    // Setting a real countdown clears the live marker, so the dying unit cannot be
                    // hit again while its effect plays.
                    attackTimer[slot] = 250;
                } else {
                    removeEntity(slot);
                    return;
                }
            } else {
                worldToScreen(unitX[slot], unitY[slot]);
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
        int now;
        // Kills at 1000, 2500 and 4000 give a combo of 3. A further kill at 6500 resets it to 1.
        if ((now = getPosA()) > (bestIndex + 2000)) {
            comboCount = 1;
        } else {
            comboCount++;
            if (comboCount >= 4) {
                showNotice(2);
            }
        }
        if (comboCount > maxCombo) {
            maxCombo = comboCount;
        }
        bestIndex = now;
    }

    public static final void showDamagePopup(int points, int slot) {
        showFloatingValue(points, unitX[slot], unitY[slot]);
    }

    public static final void showFloatingValue(int points, int x, int y) {
        if (difficulty == 1) {
            // Worth 1.5 times the value, rounded down. For example, 75 becomes 112.
            points = ((points * 3) / 2);
        }
        int effect;
        if ((effect = spawnEffect(49, 1, x, y, -1, -1, -1, points, -1)) != -1) {
            attackTimer[effect] = 1000;
        } else {
            // If no effect slot is free, awardScore is used instead.
            awardScore(points, x, y);
        }
    }

    /**
     * Alerts the units near the given entity that are able to react.
     * @param index the index
     */
    public static final void triggerNearbyAlerts(int index) {
        if (index != -1) {
            for (int slot = 60; slot < 90; slot++) {
                if ((unitKinds[slot] != -1) && (unitKinds[slot] < 6)) {
                    // Only two cases go on: kind 4 helpers, and kind 5 helpers more than 3000
                    // after buildingStart. In both cases buildingMode must be 0.
                    if ((((groupKind[unitGroup[slot - 60]] != 5) || (getPosB() <= (buildingStart[slot - 60] + 3000))) && (groupKind[unitGroup[slot - 60]] != 4)) || (buildingMode[slot - 60] != 0)) {
                        continue;
                    }
                    if ((groupSize[unitGroup[slot - 60]] > 1) && (isWithinRadius(unitX[index] - unitX[slot], unitY[index] - unitY[slot], 139264))) {
                        setOrder(slot - 60, (byte) 4, -1, false);
                    }
                }
            }
        }
    }

    public static final void focusSelection() {
        if (selectedUnit != -1) {
            worldToScreen(leftEdge[selectedUnit], topEdge[selectedUnit]);
            Effects.addMarker(cameraTargetX, cameraTargetY);
            int effect;
            if ((effect = spawnEffect(53, 1, leftEdge[selectedUnit], topEdge[selectedUnit], -1, -1, -1, -1, -1)) != -1) {
                attackTimer[effect] = 3000;
            }
        }
    }

    public static final void expireUnits() {
        for (int i = 0; i < 30; i++) {
            int kind;
            if ((kind = unitKinds[i + 60]) != -1) {
                // Kind 0 is left alone, kind 2 gets order 4 and every other kind gets order 9.
                switch (kind) {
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

    public static final void triggerEvent(int x, int y) {
        Effects.flash();
        int effect = spawnEffect(59, 1, x, y, -1, -1, -1, -1, -1);
        if (effect != -1) {
            attackTimer[effect] = 3000;
        }
    }

    /**
     * Moves a probe projectile step by step towards the target to find where the
     * shot ends, shows the shot there and chains on to the nearest unit while
     * power is left.
     */
    public static final void fireProjectile(int fromX, int fromY, int toX, int toY, int power, boolean counted) {
        int probe = 0;
        if ((probe = spawnEffect(62, toWorld(getFrameCell(11, actionType, 2)), fromX, fromY, -1, -1, selectedUnit - 60, power, counted ? 0 : -1)) != -1) {
            int dx = toX - fromX;
            int dy = toY - fromY;
            int scaleForDistance = scaleForDistance(dx, dy, defaultSpeed);
            int stepX = divFixed(dx, scaleForDistance);
            int stepY = divFixed(dy, scaleForDistance);
            int travelX = stepX;
            int travelY = stepY;
            int stopped = 0;
            while ((stepX != 0) || (stepY != 0)) {
                // The probe steps towards the target until the step size is zero, a move is
                // blocked or it overlaps something. The summed steps give the point where the shot
                // ends.
                if (!moveUnit(probe, stepX, stepY, true, false)) {
                    stopped = 1;
                    break;
                }
                if (isCollidingWithAny(probe)) {
                    stopped = 1;
                    break;
                }
                int restX = toX - unitX[probe];
                int restY = toY - unitY[probe];
                scaleForDistance = scaleForDistance(restX, restY, defaultSpeed);
                stepX = divFixed(restX, scaleForDistance);
                stepY = divFixed(restY, scaleForDistance);
                travelX += stepX;
                travelY += stepY;
            }
            // The probe is removed here only when it stopped without being blocked or colliding.
            if (stopped == 0) {
                removeEntity(probe);
            }
            int shot = spawnEffect(62, toWorld(getFrameCell(11, actionType, 2)), fromX, fromY, fromX + travelX, fromY + travelY, selectedUnit - 60, power, -1);
            worldToScreen(fromX + travelX, fromY + travelY);
            Effects.addImpact(cameraTargetX, cameraTargetY, 10);
            if (shot != -1) {
                attackTimer[shot] = 500;
                int next;
                // Each chained shot costs 30 power and chaining stops at 30 or less. With
                // actionLevel 3 the power runs 90, 60, 30, which gives at most three shots.
                if ((power <= 30) || ((next = findNearestUnit(fromX + travelX, fromY + travelY, 208896)) == -1)) {
                    return;
                }
                fireProjectile(fromX + travelX, fromY + travelY, unitX[next] - (widths[next] >> 1), unitY[next] - (heights[next] >> 1), power - 30, false);
            }
        }
    }

    /**
     * @return true, if a reward target exists and the entity was collected
     */
    public static final boolean tryCollectReward(int slot) {
        // Collection only counts while a reward target exists. The first collection marks the
        // target.
        if (rewardSlot != -1) {
            rewardCount++;
            int effect;
            if ((rewardCount == 1) && ((effect = spawnEffect(61, 1, unitX[rewardSlot] - (widths[rewardSlot] >> 1), unitY[rewardSlot] - (heights[rewardSlot] >> 1), -1, -1, -1, -1, -1)) != -1)) {
                attackTimer[effect] = 10000;
            }
            removeEntity(slot);
            return true;
        }
        return false;
    }

    public static final void showRewardPopups() {
        for (int i = 0; i < rewardCount; i++) {
            updateCombo();
            // Every collection scores getCost(2). The popups are staggered 12 pixels apart up and
            // to the left.
            showFloatingValue(getCost(2), unitX[rewardSlot] - toWorld((i + 1) * 12), unitY[rewardSlot] - toWorld((i + 1) * 12));
        }
        rewardCount = 0;
    }

    public static final void resetCommand() {
        pickupType = -1;
        pickupSlot = -1;
    }

    /**
     * Places a pickup; type 1 becomes a random type from 2 to 3.
     */
    public static final void setCommandType(int x, int y, byte type) {
        if (type == 1) {
            // Type 1 becomes type 2 or 3 at random.
            type = (byte) (2 + randomBelow(2));
        }
        AppTHQDAHC.pickupType = type;
        int pickup;
        if ((pickup = createStatic(14, commandCode, commandCode, x, y)) != -1) {
            attackTimer[pickup] = 10000;
        }
    }

    public static final void executeCommand() {
        byte type;
        // Type 1 is resolved again here.
        if ((type = AppTHQDAHC.pickupType) == 1) {
            type = (byte) (2 + randomBelow(2));
        }
        switch (type) {
            case 2:
                livesLeft++;
                break;
            case 3:
                // Gives 10000 of invulnerability through the hit window that reduceHealth checks.
                buildingLastHit[selectedUnit - 60] = getPosB() + 10000;
                shieldVisible = true;
                break;
            case 4:
                destroyOtherUnits();
                break;
            default:
                break;
        }
        showNotice(1);
        updateSpriteTarget();
    }

    public static final String getCommandLabel() {
        // Expects a pickupType of 2 or more. Type 2 maps to text 205 and type 3 to text 206.
        return getString(205 + pickupType - 2);
    }

    public static void destroyOtherUnits() {
        for (int i = 0; i < 30; i++) {
            // Every unit except the player gets order 12.
            if (((unitKinds[i + 60] != -1) && (i + 60 != selectedUnit))) {
                setOrder(i, (byte) 12, -1, true);
            }
        }
    }


    private static byte[][] resourceBlocks;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int tileCount;
    private static int stageCount;
    private static int scrollStartX;
    private static int scrollStartY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollSpeed;
    private static int scrollTime;
    private static int scrollDuration;
    private static boolean scrolling;
    private static int scrollDelay;
    public static int mapOffsetX;
    public static int pausedTime;
    public static int highlightedUnit = -1;
    public static int menuCount;
    public static int soundVolume;
    public static int targetX;
    public static int targetY;
    public static boolean[] levelUnlocked;
    public static boolean finished2;
    public static int levelStage;
    private static byte[] noiseFrames;
    private static int noiseSeed;
    private static int statusTimer;

    /**
     * Reads 73 bytes: 18 groups of four interleaved flags, then one final flag. Any byte other
     * than 1 reads as false. Returns the position just past the last byte read.
     */
    public static final int readFlags(byte[] data, int pos) {
        for (int i = 0; i < 18; i++) {
            levelUnlocked[i] = data[pos++] == 1;
            levelUnlocked[i + 18] = data[pos++] == 1;
            perfectLevels[i] = data[pos++] == 1;
            perfectLevels[i + 18] = data[pos++] == 1;
        }
        finished2 = data[pos++] == 1;
        return pos;
    }

    // The game clocks count under the screen clock, which resume() resumes, so they need no call
    // here; startLayers would restart the clocks that suspendStage stopped for the pause menu.
    public static void onResume() {
        resumeAudio();
    }

    /**
     * Audio is paused before keys are cleared so no stale presses remain when play resumes.
     */
    public static void onPause() {
        pauseAudio();
        clearKeyBits();
        clearKeysDown();
    }

    // The music itself is suspended and restored by pause() and resume() around these hooks
    // (saveSoundState / restoreSoundState), so the game side has no audio of its own to stop.
    public static void pauseAudio() {
    }

    public static void resumeAudio() {
    }

    // Debug cheat codes, only active when cheats are enabled
    public static void handleCommand(int command) {
        // Every command is ignored unless cheats are enabled.
        if (cheatsEnabled) {
            int mode = getLevelIndex();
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
                        levelUnlocked[i] = true;
                        perfectLevels[i] = true;
                    }
                    // Index 16 is forced back to false after the loop, and 17 is left untouched.
                    perfectLevels[16] = false;
                    return;
                case 13696:
                    for (int i = 0; i < 18; i++) {
                        levelUnlocked[i] = true;
                    }
                    return;
                case 13697:
                    markCompleted();
                    for (int i = 0; i < 18; i++) {
                        levelUnlocked[i + 18] = true;
                    }
                    return;
                case 21381:
                    if (mode == 25) {
                        ScriptPlayer.halted = true;
                        activeUnits2 = 0;
                        perfectLevels[currentStage] = true;
                        return;
                    }
                    break;
                case 21573:
                    markCompleted();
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

    public static final int getPosA() {
        return backLayer.position;
    }

    public static void leaveLevel() {
        unloadLevel();
    }

    /**
     * levelStage records how far the level lifecycle has got (1 to 4). Each enter step first
     * brings up any missing earlier stage, so calling enterStage3 from 0 runs restart, load, then
     * its own work.
     */
    public static final void enterStage1() {
        restartLevel();
        levelStage = 1;
    }

    public static void enterStage2() {
        if (levelStage < 1) {
            enterStage1();
        }
        loadLevel();
        levelStage = 2;
    }

    public static void enterStage3() {
        if (levelStage < 2) {
            enterStage2();
        }
        clearKeyBits();
        clearKeysDown();
        // The game clocks start the level at 0, where updateObjects' last update time stands;
        // only exitStage3 resets them otherwise, and the first level never passes it (the clocks
        // run from the start of the app, as resume() resumes them).
        clearLayers();
        stopLayers();
        levelStage = 3;
        updateCamera();
    }

    public static void suspendStage() {
        stopLayers();
    }

    public static void enterStage4() {
        if (levelStage < 3) {
            enterStage3();
        }
        startLayers();
        levelStage = 4;
    }

    public static final void exitStage3() {
        clearLayers();
        levelStage = 2;
    }

    /**
     * Stage 3 teardown must run before the level is unloaded. This also covers stage 4, which has
     * no separate exit, and always leaves the level at stage 1.
     */
    public static void unloadLevel() {
        if (levelStage >= 3) {
            exitStage3();
        }
        clearLevel();
        levelStage = 1;
    }

    public static final void initRandomBuffer() {
        // The buffer is kept across calls and refilled each time.
        if (noiseFrames == null) {
            noiseFrames = new byte[16];
        }
        randomizeNoiseFrames();
    }

    public static final void randomizeNoiseFrames() {
        for (int i = 0; i < 16; i++) {
            noiseFrames[i] = (byte) randomBelow(5);
        }
    }

    public static final void drawTargetMarker() {
        if (selectedUnit != -1) {
            // With no target mode, a plain 12 px cross is drawn instead of the reticle.
            if (actionType == -1) {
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
            grow = (wave = sinScaled(0, 6)) < 0 ? -wave : wave;
        }
        if (wobble) {
            int wave;
            // Wobble replaces any pulse growth. Its amplitude is 4 + (18 - 16) = 6 for size 16,
            // and 6 + (28 - 25) = 9 for size 25.
            grow = (wave = sinScaled(phase, (size >> 2) + (size * 115 / 100 - size))) < 0 ? -wave : wave;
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
        applyClipRect(!playerNearTop ? 6474010376405131L : 6474547247317131L);
        int now;
        if ((now = getPosB()) > elapsedFrames + 1500) {
            int count;
            // Shift binds looser than minus, so the row is centred in 194 px. For example 3 icons
            // give (194 - 84) >> 1 = 55.
            int x = 194 - ((count = AppTHQDAHC.livesLeft) * 28) >> 1;
            for (int index = 0; index < count; index++) {
                // The last icon blinks for a while before disappearing
                if (index + 1 != count || now < elapsedFrames + 3250 || (frameTick & 1) == 0 && now < elapsedFrames + 4250) {
                    paintSprite(graphics, 12, x, screenHeight / 2);
                }
                x += 28;
            }
        }
        popClipState();
    }

    public static final void drawMessageScreen() {
        if (noticeEffect != -1) {
            applyClipRect(damageB[noticeEffect - 90] == 1 ? 6474010376405131L : 6474547247317131L);
            drawText(graphics, 0, 0, screenWidth, screenHeight, getMessageText(), 2, 2, 3);
            popClipState();
        }
    }

    public static final void drawCursorTiles() {
        locateObjectTile(strikeTile);
        int col = AppTHQDAHC.cursorCol;
        int row = AppTHQDAHC.cursorRow;
        int index = 0;
        // Cells may change only in the last 50 ms of every 500 ms window. In that window each cell
        // has a 30% chance per frame.
        int reshuffle = getPosB() % 500 > 450 ? 1 : 0;
        // The 4x4 grid around the cursor gives indices 0 to 15, matching the 16 noise frames
        // allocated by initRandomBuffer, which must run first.
        for (int tileRow = row - 1; tileRow <= row + 2; tileRow++) {
            for (int tileCol = col - 1; tileCol <= col + 2; tileCol++) {
                worldToScreen(tileToWorldX(tileCol), tileToWorldY(tileRow));
                if (reshuffle != 0 && randomBelow(100) < 30) {
                    noiseFrames[index] = (byte) randomBelow(5);
                }
                paintSpriteAt(graphics, 75, cameraTargetX, cameraTargetY, noiseFrames[index]);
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
        int height = size;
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
        switch (tile = getTile(col, row)) {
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

    // Live units, the player included (spawnMobile counts them up, removeEntity down).
    public static final int getTotalUnits() {
        return activeUnits;
    }

    public static final void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public static final void drawUnit(int index, int type, int worldX, int worldY, int frame) {
        if (type > 67) {
            return;
        }
        int clock = getPosB();
        int gameTime = getPosA();
        Graphics graphics = AppTHQDAHC.graphics;
        worldToScreen(worldX, worldY);
        int x = AppTHQDAHC.cameraTargetX;
        int y = AppTHQDAHC.cameraTargetY;
        int offsetX = 0;
        int offsetY = 0;
        int extraFrame = 0;
        switch (type) {
            case 0:
                // The shield flag is cleared once the unit's flash time has passed.
                if (buildingLastHit[index - 60] < gameTime) {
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
                    if (levelStage != 4) {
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
                        if (levelStage != 4 && buildingLastHit[unit] >= gameTime && (frameTick >> 1 & 1) != 1) {
                            return;
                        }
                        byte status = buildingMode[unit];
                        paintSpriteAt(graphics, 51, x, y, status != 9 && status != 12 ? (counter >> 1) % 3 : 0);
                        // The status 9 badge stays solid until 10500 ms after its start time, then
                        // blinks.
                        if (status >= 4 && status != 12 && (status != 9 || gameTime + 1500 < unitStateTime[unit] + 12000 || (clock >> 2 & 1) == 1)) {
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
                    int lift = max(0, attackTimer[index] - 9500) * 304 / 500;
                    if (attackTimer[index] < 9500) {
                        lift = 0;
                    }
                    if (attackTimer[index] <= 1500 && (attackTimer[index] >> 1 & 1) != 1) {
                        return;
                    }
                    paintSpriteAt(graphics, 54, x, y - lift, pickupType - 2);
                    return;
                }
            case 16:
                if (objectHealth[index] > 0) {
                    y += 12;
                    int bob = sinScaled(clock >> 2, 3);
                    paintSpriteAt(graphics, 67, x, y - 6, (frameTick >> 4 & 1) == 1 ? 0 : 1);
                    int hover = sinScaled((clock >> 2) + 90, 4);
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
                    switch (bossHealth) {
                        case 1:
                        case 2:
                            if (frameTick % 12 == 0) {
                                // The last argument shrinks as damage rises: 21 at level 1 and 18
                                // at level 2.
                                Effects.emitBurst(x << 12, bubbleY - 5 << 12, 2000, 6 + (6 - bossHealth) * 3);
                            }
                            break;
                        case 3:
                        case 4:
                            if (frameTick % 12 == 0) {
                                // Gives 9 at level 3 and 6 at level 4.
                                Effects.emitDrift(x << 12, bubbleY - 5 << 12, 2000, 1024, (6 - bossHealth) * 3);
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
                for (int star = 0; star < rewardCount; star++) {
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
                    if (effectParam[marker] != 0 && effectParam[marker] != 9 && effectParam[marker] != 10 && effectParam[marker] != 7) {
                        paintSpriteAt(graphics, 64, x, y, 0);
                    }
                    return;
                }
            case 48:
                return;
            case 49:
                {
                    drawText(4, String.valueOf(effectParam[index - 90]), x, y - 12, 3);
                    return;
                }
            case 50:
                {
                    paintSprite(graphics, 58, x + 1, y);
                    int lift = max(0, attackTimer[index] - 500) * 304 / 500;
                    // Below 500, or at Integer.MAX_VALUE, the lift becomes a small 0-7 px bounce.
                    if (attackTimer[index] < 500 || attackTimer[index] == Integer.MAX_VALUE) {
                        lift = (frameTick >> 1) % 8;
                    }
                    paintSpriteAt(graphics, 65, x, y - lift, lift <= 1 ? 1 : 0);
                    return;
                }
            case 51:
                {
                    int start = itemTimes[index - 90];
                    int elapsed = clock - start;
                    int strength = effectParam[index - 90];
                    // The pulse lasts 1000 ms per point of strength, with a radius of 8 px per
                    // point.
                    if (elapsed < 1000 * strength) {
                        ScriptPlayer.drawPlanet(x, y, strength * 8, clock - start, 1000 * strength, start);
                        return;
                    }
                    return;
                }
            case 52:
                {
                    drawText(4, String.valueOf(effectParam[index - 90]), x, y, 3);
                    return;
                }
            case 54:
            case 57:
                drawProgress(x, y, attackTimer[index], false);
                return;
            case 55:
            case 56:
            case 58:
                drawProgress(x, y, attackTimer[index], true);
                return;
            case 60:
                {
                    int target;
                    // ownerUnit holds a unit number without the 60 offset, or -1 for none; 60
                    // is added back to reach the object arrays.
                    if ((target = ownerUnit[index - 90]) != -1) {
                        target += 60;
                        worldToScreen(unitX[target], unitY[target]);
                        int targetScreenX = AppTHQDAHC.cameraTargetX;
                        int targetScreenY = AppTHQDAHC.cameraTargetY;
                        byte level = unitFacing[target - 60];
                        int levelFrame = level % 5 - 1;
                        if (unitKinds[target] == 6) {
                            paintSpriteAt(graphics, 80, targetScreenX, targetScreenY, levelFrame);
                        }
                        if (unitKinds[target] == 8) {
                            paintSpriteAt(graphics, 81, targetScreenX, targetScreenY, levelFrame);
                        }
                        if (unitKinds[target] == 9 || unitKinds[target] == 10) {
                            paintSpriteAt(graphics, 82, targetScreenX, targetScreenY, levelFrame);
                        }
                    }
                    return;
                }
            case 61:
                return;
            default:
                drawUnitMarker(index, type, worldX, worldY, x, y);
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
        if (attackTimer[index] != Integer.MAX_VALUE) {
            return;
        }
        int blinking = 0;
        if (buildingLastHit[unit] > gameTime) {
            blinking = 1;
        }
        // The player's unit never blinks while its shield shows or in stage 4.
        if (type == 0 && shieldVisible | levelStage == 4) {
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
        if (type == 0 && shieldVisible && (buildingLastHit[unit] - 2000 > gameTime || (clock >> 1 & 1) == 1)) {
            paintSpriteAt(graphics, 79, x, y + 6, (frameTick >> 1) % 3);
        }
        y -= 46;
        if (groupKind[unitGroup[unit]] == 2) {
            paintSpriteAt(graphics, 53, x, y, 0);
        }
        byte status;
        if ((status = buildingMode[unit]) >= 4) {
            // Here the status 9 badge blinks from 8500 ms after its start time.
            if (status != 12 && (status != 9 || gameTime + 3500 < unitStateTime[unit] + 12000 || (clock >> 2 & 1) == 1)) {
                paintSpriteAt(graphics, 53, x, y, status == 11 ? 0 : status - 4);
            }
            if (status == 12) {
                int elapsed;
                // After the rise animation, sprite 77 cycles its three frames every 150 ms.
                if ((elapsed = gameTime - unitStateTime[unit]) > 1200) {
                    paintSpriteAt(graphics, 77, x, y, gameTime / 150 % 3);
                    return;
                }
                // Fixed-point progress (0..1024): rise, drop back, then settle
                int progress = (elapsed << 10) / 1200;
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







  public static int deltaX;

  public static int mapRows;
  public static boolean isInitialized;
  public static boolean hasMore;


  public static int aimAngle;




  public static int backgroundColor;
  public static int highlightColor;
  public static int previousBackground;
  public static int targetBackground;
  public static int previousHighlight;
  public static int targetHighlight;
  public static int[] sparkleShifts;

  private static int bufferPos;
  public static int drawnSelection;

  public static String statusText;

  public static boolean gameLinkEnabled;

  private static int pendingTasks;

  public static boolean bootLoading;
// ── Sprite and effect drawing ───────────────────────────────────────────────

  public static final void drawProgress(int x, int y, int time, boolean inverse) {
    // With inverse set, the effect plays backwards over the same 0..1600 range.
    if (inverse) time = 1600 - time;
    int frame = getPosA();
    Graphics g = AppTHQDAHC.graphics;
    // Rescales time from 0..1600 to 0..1024 so the phase tests below can use shifts; time 800
    // gives t = 512.
    int t = ((time << 10) / 1600);
    int h = y;
    // When y is 0 there is no room above the source, so the beam body and its sparkles are skipped
    // and only the disc and streaks draw.
    if (h != 0) {
      if (t > 256) {
        paintSpriteAt(g, 59, x, y, t % 2);
      }
      // The beam stays 17 px wide until t passes 768, then narrows to 0 at 1024; t = 896 gives (68
      // * 128) >> 10 = 8.
      int w = t > 768 ? (68 * (1024 - t)) >> 10 : 17;
      // Below t = 256 the beam widens from 0 instead; t = 128 gives (17 * 128) >> 8 = 8.
      if (t < 256) {
        w = (w * t) >> 8;
      }
      g.setColor(13434879);
      fillRect(g, x - w / 2, 0, w, h);
      int bandHeight = h >> 3;
      if (t > 512) {
        // The white band slides from the bottom to the top as t goes from 512 to 1024. At t = 512
        // it sits at h - h/8, and at 1024 it reaches 0.
        int bandY = ((h - bandHeight) * 2 * (1024 - t) >> 10);
        g.setColor(16777215);
        fillRect(g, x - w / 2, bandY, w, bandHeight);
      }
      g.setColor(2293759);
      drawVLine(g, x - w / 2, 0, h);
      drawVLine(g, x + w / 2, 0, h);
      Effects.setSeed(frame);
      if (t > 256) {
        g.setColor(16777215);
        for (int k = 0; k < 30; k++) {
          fillRect(g, x + (-w + Effects.nextRandom(w * 2 + 1)),
                          Effects.nextRandom(h), 1, 1);
        }
      }
    }
    if (t < 512) {
      g.setColor(2293759);
      int w = 0;
      // The disc grows over t 0..128 and holds at a third of the screen width for 128..255. It
      // shrinks back to 0 over 256..511. At exactly t = 256 no branch matches, so w stays 0.
      if (t < 128) {
        w = (screenWidth / 3) * t >> 7;
      } else if (t < 512 && t > 256) {
        w = ((screenWidth / 3) * (256 - (t - 256))) >> 8;
      } else if (t < 256) {
        w = screenWidth / 3;
      }
      g.fillArc(x - w / 2, y - w + (w >> 2), w, w, 0, 360);
      if (t < 512) {
        paintSprite(g, 60, x, y - 21);
      }
    }
    g.setColor(16777215);
    // From here on t is the streak progress, which runs opposite to the beam unless inverse is
    // set.
    if (!inverse) t = 1024 - t;
    Effects.setSeed(9999);
    // Streak positions are fixed point with 12 fraction bits; shifting right by 12 gives pixels.
    int sx = x << 12;
    int sy = y << 12;
    for (int p = 0; p < 20; p++) {
      int rnd = 50000 + Effects.nextRandom(50000);
      int rad = 512 + Effects.nextRandom(512);
      int dx0 = ((((rnd * 0) >> 10) * t) >> 10);
      int dy0 = ((((rnd * -3500) >> 10) * t) >> 10);
      int spread = -800 + Effects.nextRandom(1600);
      int px = (-(dy0) / 1024) * spread;
      int py = (dx0 / 1024) * spread;
      int ax = sx + dx0 + px;
      int ay = sy + dy0 + py;
      // The fall grows with the square of t. At t = 512 it is -56250 / 4096, about 14 px, and
      // subtracting it moves the streak down the screen.
      int drop = (((-15000 * t >> 10) * t >> 10)) * 15;
      int by = ay - drop;
      int fade;
      // Each streak draws only while t is below its own rad (512..1023). fade is t/rad in 1024ths,
      // so the tail shortens to nothing as t nears rad.
      if (t < rad && (fade = (t << 10) / rad) < 1024) {
        drawLine(g, ax >> 12, by >> 12,
                       (ax + (((dx0 + px)/4) * (1024 - fade) >> 10)) >> 12, (by + (((dy0 + py - drop) / 4) * (1024 - fade) >> 10)) >> 12);
      }
    }
  }

  public static final void drawUnitMarker(int idx, int kind, int px, int py, int sx, int sy) {
    // Per-item arrays such as effectParam and attackX are indexed from 0 for idx 90 and up.
    int ai = idx - 90;
    int kindRow = kind - 62;
    // Markers are raised 12 px above the unit's screen point.
    sy -= 12;
    Graphics g = AppTHQDAHC.graphics;
    switch (kindRow) {
    case 1:
    case 4:
      // The gauge is drawn only while some unit is selected.
      if (selectedUnit != -1) {
        worldToScreen(px, py);
        ScriptPlayer.drawRingFx(
                            AppTHQDAHC.cameraTargetX,
                            AppTHQDAHC.cameraTargetY - toScreen(heights[idx] / 2),
                            effectParam[ai],
                            itemTimes[ai], kindRow == 4, toScreen(widths[idx]));
      }
      return;
    case 0:
      {
        worldToScreen(unitX[idx], unitY[idx]);
        // The source position has to be copied out here, because the second worldToScreen call
        // overwrites cameraTargetX/Y with the target position.
        int camX = AppTHQDAHC.cameraTargetX;
        int camY = AppTHQDAHC.cameraTargetY;
        worldToScreen(attackX[ai], attackY[ai]);
        ScriptPlayer.drawBolt(
                            camX, camY, AppTHQDAHC.cameraTargetX,
                            AppTHQDAHC.cameraTargetY, itemTimes[ai]);
        return;
      }
    case 2:
      {
        g.setColor(0);
        paintSpriteAt(g, 63, sx, sy, (getPosA() / 200) % 2);
      }
      return;
    case 5:
      paintSpriteAt(g, 61, sx, sy, (getPosA() / 200) % 2);
      return;
    default:
      g.setColor(16768256);
      fillRect(g, sx - 3, sy - 3, 3, 3);
    }
  }

  public static final void drawIconSprite(Graphics graphics, int icon, int x,
      int y) {
    paintSprite(graphics, 38 + icon, x,
                  y);
  }

  public static final void drawGameScreen() {
    applyClipRect(15728944L);
    // The world is not drawn until levelStage reaches 2.
    if (levelStage >= 2) {
      drawWorld();
    }
    if (allowRally) {
      drawIconRow();
    }
    if (!allowRally || gameLost) {
      // The HUD is hidden while Effects.sceneCovers is set.
      if (!Effects.sceneCovers)
        drawMessageScreen();
    }
    popClipState();
  }

  public static final void drawWorld() {
    int x;
    // x is clamped to 0 or less, so the back buffer never starts to the right of the screen's left
    // edge.
    if ((x = mapLeft - offsetX) > 0) x = 0;
    graphics.drawImage(backBuffer, x, mapTop - offsetY, 20);
    // Everything up to the matching translate below is drawn in world coordinates; the two calls
    // must stay paired.
    graphics.translate(-offsetX, -offsetY);
    if (strikeTile != -1) {
      drawCursorTiles();
    }
    renderEntities();
    if (updatesEnabled) {
      drawTargetMarker();
    }
    Effects.draw();
    graphics.translate(offsetX, offsetY);
    if (strikeTile != -1) {
      int sprite = sinScaled(getPosA() >> 1, 6);
      applyClipRectOffset(25332833807171625L, 0, sprite);
      paintSprite(graphics, 74, screenWidth >> 1, screenHeight >> 1);
      // The countdown shows whole thousands of strikeCountdown; 4500 displays as "4".
      drawText(3, String.valueOf(strikeCountdown / 1000), 3);
      popClipState();
    }
  }

  public static final void initColorPalette() {
    targetBackground = Palette.primaryColors[0];
    targetHighlight = Palette.secondaryColors[0];
    backgroundColor = targetBackground;
    previousBackground = targetBackground;
    highlightColor = targetHighlight;
    previousHighlight = targetHighlight;
  }

  public static void changeColors() {
    pickRandomColors();
  }

  public static final void pickRandomColors() {
    int randomIdx;
    // Re-rolls until the colour differs from previousBackground. At least one of the first five
    // primaryColors must differ from previousBackground, or this loop never ends.
    do {
      randomIdx = randomBelow(5);
    } while (Palette.primaryColors[randomIdx] == previousBackground);
    targetBackground = Palette.primaryColors[randomIdx];
    targetHighlight = Palette.secondaryColors[randomIdx];
  }

  public static final void prepareFrame() {
    int remain;
    // remain is the fade percentage over 500 ms of state time, so 250 ms gives 50. The two blend
    // weights always add up to 100.
    if ((remain = min(100, getProgress() * 100 / 500)) < 100 && previousBackground != targetBackground) {
      backgroundColor = blendColor(previousBackground,100 - remain, targetBackground,remain);
      highlightColor = blendColor(previousHighlight,100 - remain, targetHighlight,remain);
      return;
    } else if (previousBackground != targetBackground) {
      refreshScreen();
      // The faded screen is drawn again in full: what shows after 500 ms (prompt texts, lists,
      // footers) appears here even when no item changed.
      markDirty(true);
      // Once the fade completes, the target becomes the new start colour, so pickRandomColors
      // compares against it next time.
      previousBackground = targetBackground;
      previousHighlight = targetHighlight;
      backgroundColor = targetBackground;
      highlightColor = targetHighlight;
    }
  }

  public static final void drawDownArrow() {
    Graphics g;
    (g = AppTHQDAHC.graphics).setColor(16777215);
    int i = 0;
    // Each row is 2 px narrower and 1 px further in, forming a triangle; a width of 11 gives rows
    // of 11, 9, 7, 5, 3 and 1 px.
    for (int w = screenWidth - 1; w >= 0; w -= 2) {
      drawLine(g, i, i, i + w, i);
      i++;
    }
  }

  public static final void drawUpArrow() {
    Graphics g;
    (g = AppTHQDAHC.graphics).setColor(16777215);
    int i = 0;
    for (int w = screenWidth - 1; w >= 0; w -= 2) {
      drawLine(g, i, screenHeight - i - 1, i + w,
                    screenHeight - i - 1);
      i++;
    }
  }

  public static void drawHighlightFrame(Graphics graphics, int x, int y, int w, int h,
      int rows) {
    drawFrame(16772761, graphics, x, y, w, h, rows);
  }

  public static void drawPlainFrame(Graphics graphics, int x, int y, int w, int h,
      int rows) {
    drawFrame(16777215, graphics, x, y, w, h, rows);
  }

  public static void drawMeter(Graphics graphics, int x, int y, int w, int h,
      int rows) {
    drawMeterFill(graphics, x, y, w, h - 2, rows);
  }

  public static void drawSliderMeter(Graphics graphics, int x, int y, int w, int h,
      int rows) {
    drawMeterFill(graphics, x, y, w, h - 2, rows);
  }

  private static void drawMeterFill(Graphics graphics, int x, int y, int w, int h,
      int on) {
    int unitW = w;
    int unitH = h / 5;
    int px = x;
    for (int n = 1; n > 0; n--) {
      graphics.setColor(1 == on ? 16737792 : 16777215);
      int bh = unitH;
      fillRect(graphics, px, y + (h - bh), unitW - 1, bh);
    }
  }

  private static void drawFrame(int color,
      Graphics graphics, int x, int y, int w, int h, int lit) {
    // The black pass is offset 1 px down and drawn first, so it shows as a shadow under the
    // coloured frame.
    graphics.setColor(0);
    graphics.drawRect(x, y + 1, w - 1, h - 1);
    if (lit != 0) {
      fillRect(graphics, x + 2, y + 3, w - 4, h - 5);
    }
    graphics.setColor(color);
    graphics.drawRect(x, y, w - 1, h - 2);
    if (lit != 0) {
      fillRect(graphics, x + 2, y + 2, w - 4, h - 5);
    }
  }

  public static final void drawPromptIcon() {
    int cx = sinScaled(getProgress() >> 1, 3);
    int spriteId;
    Graphics g;
    switch (getCurrentSpeaker()) {
    case 0:
      applyClipRectOffset(1126475438096518L, 0, cx);
      g = AppTHQDAHC.graphics;
      spriteId = 55;
      break;
    case 1:
    case 2:
      applyClipRectOffset(42221822037852294L, 0, cx);
      g = AppTHQDAHC.graphics;
      spriteId = getCurrentSpeaker() == 1 ? 56
                            : 57;
      break;
    default:
      return;
    }
    paintSprite(g, spriteId, screenWidth >> 1, screenHeight);
    popClipState();
  }

  public static final void drawTwinkle(int x, int y, int shape, int color) {
    Graphics g;
    (g = AppTHQDAHC.graphics).setColor(color);
    // Shapes grow from case 0 to 6 and shrink again to 13, matching sparkle phases 0..19. Cases
    // that break draw a single pixel. Phases 14..19 fall to default and draw nothing.
    switch (shape) {
    case 0:
      break;
    case 1:
      break;
    case 2:
      drawLine(g, x - 1, y, x + 1, y);
      drawLine(g, x, y - 1, x, y + 1);
      return;
    case 3:
      drawLine(g, x - 3, y, x + 3, y);
      drawLine(g, x, y - 3, x, y + 3);
      return;
    case 4:
      drawLine(g, x - 6, y, x + 6, y);
      drawLine(g, x, y - 6, x, y + 6);
      fillRect(g, x - 1, y - 1, 4, 4);
      return;
    case 5:
      fillRect(g, x - 9, y, 18,
                    1);
      fillRect(g, x, y - 9, 1, 18);
      fillRect(g, x - 1, y - 3, 4, 7);
      fillRect(g, x - 3, y - 1, 7, 4);
      return;
    case 6:
      fillRect(g, x - 12, y, 24,
                    1);
      fillRect(g, x, y - 12, 1, 24);
      fillRect(g, x - 2, y - 6, 5, 13);
      fillRect(g, x - 6, y - 2, 13, 5);
      fillRect(g, x - 3, y - 3, 7, 7);
      return;
    case 7:
      fillRect(g, x - 9, y, 18,
                    1);
      fillRect(g, x, y - 9, 1, 18);
      fillRect(g, x - 1, y - 3, 4, 7);
      fillRect(g, x - 3, y - 1, 7, 4);
      return;
    case 8:
      drawLine(g, x - 6, y, x + 6, y);
      drawLine(g, x, y - 6, x, y + 6);
      fillRect(g, x - 1, y - 1, 4, 4);
      return;
    case 9:
      drawLine(g, x - 3, y, x + 3, y);
      drawLine(g, x, y - 3, x, y + 3);
      return;
    case 10:
      drawLine(g, x - 1, y, x + 1, y);
      drawLine(g, x, y - 1, x, y + 1);
      return;
    case 11:
      break;
    case 12:
      break;
    case 13:
      break;
    default:
      return;
    }
    fillRect
      (g, x, y, 1, 1);
  }

  public static final void allocSparkles() {
    sparkleShifts = new int[20];
  }

  public static final void startSparkles() {
    // A sparkleStartTick of 0 means the sparkles have not started; the start tick is stored here.
    // allocSparkles must run first so that sparkleShifts exists.
    if (sparkleStartTick == 0) {
      sparkleStartTick = getTicks();
      for (int i = 0; i < 20; i++)
        sparkleShifts[i] = 6 + randomBelow(3);
    }
  }

  public static final boolean shouldSyncLevel() {
    return true;
  }

  public static final void drawSparkles() {
    if (sparkleStartTick != 0) {
      int elapsed = getTicks() - sparkleStartTick;
      applyClipRect(15728944L);
      int idx = 0;
      for (int x = 12; x < (screenWidth << 1); x += 24 + (idx + 1)) {
        int sx = (x + sinScaled(elapsed >> 1, screenWidth / 3) / 100)
                            % screenWidth;
        int cx = sinScaled((elapsed >> 2) + x * 600 / 240, 12);
        int sy = (elapsed >> 1) / ((idx & 1) == 1 ? idx * 6 : 23 - idx)
                            % (screenHeight << 1);
        int phase;
        phase = ((elapsed >> sparkleShifts[idx]) + idx) % 20;
        drawTwinkle(sx + 12 + cx, sy - 12, phase, highlightColor);
        // A new speed is chosen each time a sparkle finishes its 20-phase cycle.
        if (phase == 19)
          sparkleShifts[idx] = 6 + randomBelow(3);
        idx++;
      }
      popClipState();
    }
  }

  public static final void drawActiveEffect(boolean selected) {
    Effect entry;
    if ((entry = getActiveEntry()) == null) {
      return;
    }
    applyClipRect(6755712986841286L);
    entry.draw(graphics);
    popClipState();
    if (selected) {
      applyClipRect(12386071502061574L);
      if (Effect.canScrollDown())
        drawDownArrow();
      popClipState();
      applyClipRect(12666648830607367L);
      if (Effect.canScrollUp()) {
        drawUpArrow();
      }
      popClipState();
    }
  }

  public static final void drawListFast() {
    Effect entry;
    // Unlike drawActiveEffect, this path requires getActiveEntry() to be non-null.
    if ((entry = getActiveEntry()).hideArrows) {
      applyClipRect(6755712986841286L);
      entry.draw(graphics);
    } else {
      drawActiveEffect(false);
      applyClipRect(12386071502061574L);
      if (Effect.canScrollDown())
        drawDownArrow();
      popClipState();
      applyClipRect(12666648830607367L);
      if (Effect.canScrollUp())
        drawUpArrow();
    }
    // This closes whichever layout the branch left open; drawActiveEffect balances its own pushes.
    popClipState();
  }

  public static String getAppVersion() {
    String appVersion;
    if ((appVersion = midlet.getAppProperty("MIDlet-Version"))
                    == null) {
      // This text fills placeholder 0 of string 65 when the descriptor has no MIDlet-Version.
      appVersion = "Not available";
    }
    StringBuffer buffer;
    replacePlaceholders(
        buffer =
                            new StringBuffer(getString(65)), 0,
        appVersion);
    return buffer.toString();
  }

  public static int getQueueAux(int item) {
    if (getQueueItem(item) == 26)
      return 0x10000000 | currentSoundVolume();
    return 0;
  }

  public static final void drawList(boolean compact) {
    int count = getListSize();
    int rowsVisible = compact ? 4 : 6;
    int cursor = getListSelection();
    applyClipRect(compact ? 721570234438L : 721570234471L);
    // Scrolls the window so the cursor stays visible. With 6 rows, a cursor at 8 and bufferPos at
    // 0, bufferPos becomes 3.
    if (cursor < bufferPos)
      bufferPos = cursor;
    if (cursor >= bufferPos + rowsVisible)
      bufferPos = cursor - rowsVisible + 1;
    // Keeps the window from running past the end; with fewer entries than rows it stays at 0.
    if (bufferPos + rowsVisible > count) {
      bufferPos = max(0, count - rowsVisible);
    }
    int shown;
    // Rows are revealed one by one over 500 ms; 6 rows at 250 ms shows 3.
    int visibleCount = min((shown = min(rowsVisible, count)) * getProgress()
                    / 500, shown);
    for (int row = 0; row < visibleCount; row++) {
      drawListRow(compact, row + bufferPos, row);
    }
    popClipState();
    if (bufferPos > 0) {
      applyClipRect(12385603350626310L);
      drawUpArrow();
      popClipState();
    }
    if (bufferPos < getListSize() - rowsVisible) {
      applyClipRect(compact ? 12667421924720647L : 12386071502061574L);
      drawDownArrow();
      popClipState();
    }
  }

  private static final int drawListRow(boolean compact, int item, int slot) {
    int isCurrent = item == getListSelection() ? 1 : 0;
    int y = (compact ? 2 : 6) + slot * 13;
    // Rows after the current one move down one 13 px row height.
    if (getListSelection() < item)
      y += 13;
    int font = isCurrent != 0 ? 1 : 5;
    setText(getListLabel(item));
    replacePlaceholders(textBuffer, 0,
        getString(currentSoundVolume() != 0 ? 237 : 238));
    // perfectLevels holds 18 entries per difficulty level.
    if (getScreen() == 24 && perfectLevels[item
                    + difficulty * 18]) {
      textBuffer.append(" *");
    }
    String text;
    // The entry whose text equals string 46 shows statusText instead.
    if ((text = textBuffer.toString()).equals(getString(46))) {
      text = statusText;
    }
    int textWidth = measureText(font, text);
    applyClipRectOffset(isCurrent != 0 ? 5911696079650842L : 5911696079650829L, 0, y);
    int aux;
    if (((aux = getListAux(item)) & 0xf0000000) == 0x20000000) {
      drawText(font, text, 0, screenHeight / 2, 6);
      textWidth += 4;
    } else if ((aux & 0xf0000000) == 0x10000000) {
      drawText(font, text, 0, screenHeight / 2, 6);
      textWidth += 4;
    } else {
      drawText(font, text, 0, screenHeight / 2, 6);
    }
    popClipState();
    if (isCurrent != 0) {
      applyClipRectOffset(721570234394L, 0, y);
      int fontH;
      // Glints are spaced 9/8 of six sevenths of the font baseline; a baseline of 14 gives size 12
      // and step 13.
      int size = (fontH = getFontBaseline(3)) * 6 / 7;
      int stepY = size + (size >> 3);
      int xx;
      int baseY = 21 + textWidth + (fontH / 5);
      // The downward run fills from baseY to y = 240.
      int count = 1 + (240 - baseY) / stepY;
      int phase = getTicks() / 3;
      for (int i2 = 0; i2 < count; i2++) {
        xx = 5 + sinScaled(phase + baseY * 600 / 240,
                            fontH / 6);
        fillRoundedSquare(highlightColor, baseY, xx, size);
        baseY += stepY;
      }
      int yUp = 21 - (stepY + 1);
      // The upward run starts one step above y = 21 and covers the 21 px above it; with step 13
      // that is 2 glints.
      int countUp = 1 + 21 / stepY;
      for (int i2 = 0; i2 < countUp; i2++) {
        xx = 5 + sinScaled(phase + yUp * 600 / 240,
                            fontH / 6);
        fillRoundedSquare(highlightColor, yUp, xx, size);
        yUp -= stepY;
      }
      popClipState();
    }
    return textWidth;
  }

  public static final void drawCurrentColor() {
    fillRectWithColor(backgroundColor);
  }

  public static final void drawPromptText(String prompt, boolean clear, boolean levelSelect) {
    Graphics gfx = AppTHQDAHC.graphics;
    applyClipRectOffset(prompt == null ? 6474006081437796L
                    : 2251975921041434L, 0, 0);
    // A null text draws an empty panel with no text box.
    if (prompt == null) {
      paintSpriteAnchored(gfx, 0, 0, 0, screenWidth, screenHeight, 0);
    } else {
      if (!levelSelect) {
        drawText(gfx, 0, 0, screenWidth, screenHeight, prompt, 1, 1,
                            24);
      } else {
        drawText(gfx, 0, 0, screenWidth, screenHeight, prompt, 0,
                            clear ? 3 : 0, 24);
      }
    }
    popClipState();
  }

  public static final void drawScoreScreen() {
    applyClipRect(15728657L);
    applyClipRect(33777018687586316L);
    drawText(4, String.valueOf(score), 10);
    popClipState();
    popClipState();
  }

  public static final void drawTextPanel(String text, boolean z) {
    applyClipRect(z ? 7037613164920901L : 6755712986841286L);
    drawText(graphics, 0, 0, screenWidth, screenHeight, text, 3, 5, 17);
    popClipState();
  }

  // Backdrop under the dialog box of the portrait-only dialog screens (drawMainScreen with
  // backdropOnly).
  // It draws nothing; the screen behind is already drawn by the caller.
  public static final void drawBackdrop() {
  }

  public static final void drawMainScreen(boolean dialog, boolean backdropOnly) {
    if (backdropOnly)
      drawBackdrop();
    if (dialog) {
      applyClipRect(841829318715L);
      fillRectWithColor(dialogColor);
      popClipState();
    } else {
      applyClipRect(695800430684L);
      fillRectWithColor(10027161);
      popClipState();
    }
    if (!backdropOnly) {
      getActiveEntry().draw(graphics);
      if (!dialog) {
        applyClipRect(12385603350626310L);
        if (Effect.canScrollUp())
          drawUpArrow();
        popClipState();
        applyClipRect(12667421924720647L);
        if (Effect.canScrollDown())
          drawDownArrow();
        popClipState();
      }
    }
    if (dialog)
      drawPromptIcon();
  }

  public static final void drawSoftKeys(boolean fillBar) {
    String primary = getPrimaryLabel();
    String secondary = getSecondaryLabel();
    applyClipRectOffset(1232671342609L, 0, 0);
    if (fillBar && levelStage > 1 && getScreen() != 25) {
      fillRectWithColor(1118549);
    }
    applyClipRect(1408607554306062L);
    drawText(0, primary, 6);
    drawText(0, secondary, 10);
    popClipState();
    popClipState();
  }

  public static final void drawProgressBar(String text) {
    applyClipRect(1126836224917530L);
    drawText(5, text, 3);
    popClipState();
    applyClipRect(5911696078274586L);
    int total = counters[1];
    int done;
    // The bar is skipped while counters[0] is 0. With counters[1] = 3, counters[0] = 8 and a width
    // of 240, the bar is 240 * 5 / 10 = 120 px.
    if ((done = counters[0]) != 0) {
      int barW = screenWidth * (total + 2) / (done + 2);
      graphics.setColor(Palette.secondaryColors[0]);
      fillRect(graphics, 0, 0, barW, screenHeight >> 1);
    }
    popClipState();
  }

  public static final void drawCaption(String text) {
    applyClipRect(15728657L);
    fillRectWithColor(1118549);
    if (text != null && text.length() > 0) {
      applyClipRect(1407374898626575L);
      drawText(0, text, 3);
      popClipState();
    }
    popClipState();
  }

  public static final void drawLevelSelect() {
    drawMessage(getString(70 + getListSelection()), false, false, false);
    // shouldSyncLevel always returns true, so drawnSelection follows currentStage on every call.
    if (shouldSyncLevel() || drawnSelection != currentStage) {
      drawnSelection = currentStage;
    }
    int levels = findNextLevel();
    if (currentStage > 0) {
      applyClipRect(12385603350626310L);
      drawUpArrow();
      popClipState();
    }
    // The down arrow appears only while currentStage is below the last index counted by findNextLevel.
    if (currentStage < levels - 1) {
      applyClipRect(12386071502061574L);
      drawDownArrow();
      popClipState();
    }
    // The footer appears after 500 ms in this state.
    if (getProgress() > 500) {
      applyClipRect(15199962285670471L);
      drawText(graphics, 0, 0, screenWidth, screenHeight, getLevelInfo(), 3,
                          5, 24);
      popClipState();
    }
  }


   public static int tickCounter;
   public static byte[] soundBytes;
   public static int angleVelocity;
   public static int selectionIndex;
   private static Image adImage;
   public static int requestedTasks;


/**
 * drawnSelection caches the last getListSelection value, so when drawing is not enabled this redraws
 * only if that value has changed.
 */
public static final void refreshText(String text, boolean clear, boolean keep) {
   if (hasPendingDraw() || drawnSelection != getListSelection()) {
      drawMessage(text, clear, keep, false);
      drawnSelection = getListSelection();
      drawList(keep);
   }

}

/**
 * With keep, the screen is rebuilt and the caption drawn, and skipFrame leaves out only the
 * clipped fill. Without keep, the prompt text appears only once getProgress passes 500.
 */
public static final void drawMessage(String text, boolean clear, boolean keep, boolean skipFrame) {
   prepareFrame();
   if (keep) {
      resetScreen();
      drawCaption(text);
      if (!skipFrame) {
         applyClipRect(695800430684L);
         fillRectWithColor(backgroundColor);
         popClipState();
      }
   } else {
      fillRectWithColor(backgroundColor);
      drawSparkles();
      if (getProgress() > 500) {
         drawPromptText(text, clear, getScreen() == 24);
      }
   }

   drawSoftKeys(keep);
}

public static final void redrawMenu(boolean clear, boolean keep) {
   prepareFrame();
   fillRectWithColor(backgroundColor);
   drawSparkles();
   drawPromptText(null, clear, getScreen() == 24);
   drawSoftKeys(keep);
}

   public static final void showIfReady(String text, boolean clear, boolean keep) {
      if (hasPendingDraw()) {
         drawMessage(text, clear, keep, false);
      }

   }

   /**
    * The list is added only after getProgress passes 500, and only when drawing is enabled.
    */
   public static final void showWithLink(String text, boolean clear, boolean keep) {
      if (hasPendingDraw()) {
         drawMessage(text, clear, keep, false);
         if (getProgress() > 500) {
            drawList(true);
         }
      }

   }

   /**
    * drawListFast runs even when drawing is not enabled, so the list is refreshed either way.
    */
   public static final void showAndClear(String text, boolean clear) {
      if (hasPendingDraw()) {
         drawMessage(text, clear, false, false);
      }

      drawListFast();
   }


   public static final void showWithTitle(String text, boolean clear, String title, boolean keep) {
      if (hasPendingDraw()) {
         drawMessage(text, clear, keep, false);
      }

      drawTextPanel(title, false);
   }

   /**
    * The progress bar is drawn whether or not the fill ran.
    */
   public static final void setStatus(String text) {
      if (hasPendingDraw()) {
         fillRectWithColor(backgroundColor);
      }

      drawProgressBar(text);
   }

   public static final void showMessage(String text) {
      if (hasPendingDraw()) {
         fillRectWithColor(backgroundColor);
         drawSparkles();
      }

      drawProgressBar(text);
   }

   public static final void showPrompt(String text) {
      if (hasPendingDraw()) {
         drawGameScreen();
         drawScoreScreen();
         drawCaption(text);
         drawSoftKeys(true);
      }

      drawMainScreen(false, false);
   }

   public static final void resetScreen() {
      drawGameScreen();
      drawScoreScreen();
      drawSoftKeys(true);
   }

   public static final void showWaitScreen() {
      markDirty(true);
      if (hasPendingDraw()) {
         drawGameScreen();
         drawScoreScreen();
         drawCaption("");
         drawSoftKeys(true);
      }

      drawMainScreen(true, false);
   }

   public static final void showBusyScreen() {
      markDirty(true);
      if (hasPendingDraw()) {
         redrawMenu(false, false);
         drawSoftKeys(false);
      }

      drawMainScreen(true, false);
   }

   /**
    * A non-null text shows a text panel instead of the main screen, and null falls back to
    * drawMainScreen with keep.
    */
   public static void openPage(String text, boolean keep) {
      if (hasPendingDraw()) {
         resetScreen();
         drawCaption("");
      }

      if (text != null) {
         drawTextPanel(text, true);
      } else {
         drawMainScreen(keep, false);
      }

   }

   public static void resetPage() {
      resetScreen();
      drawCaption("");
      if (hasPendingDraw()) {
         drawSoftKeys(true);
      }

   }

   /**
    * flag picks a full rebuild with an empty caption, or a message redraw that skips the clipped
    * fill. The same flag is then passed to drawSoftKeys.
    */
   public static void showLinkState(boolean flag) {
      markDirty(true);
      if (flag) {
         resetScreen();
         drawCaption("");
      } else {
         drawMessage(null, false, false, true);
      }

      drawMainScreen(true, true);
      drawSoftKeys(flag);
   }

   public static void clearLinkState() {
      markDirty(true);
      redrawMenu(false, false);
      drawMainScreen(true, true);
      drawSoftKeys(false);
   }

   public static final void drawNotice(String text) {
      if (hasPendingDraw()) {
         fillRectWithColor(backgroundColor);
         drawSoftKeys(false);
         applyClipRect(15728944L);
         drawText(graphics, 0, 0, screenWidth, screenHeight, text, 0, 0, 3);
         popClipState();
      }

   }

   public static final void loadGameLink() {
      String value;
      // The property must be exactly "TRUE", which is case-sensitive. If it is absent or has any
      // other value, the link is off.
      if ((value = midlet.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(value)) {
         gameLinkEnabled = true;
         String linkId = getCurrentLang();
         String linkName;
         // The name key is "GameLinkName-" followed by the link id. If that property is missing,
         // statusText keeps its previous value.
         if ((linkName = midlet.getAppProperty(new StringBuffer().append("GameLinkName-").append(linkId).toString())) != null) {
            statusText = decodeUnicodeEscapes(linkName);
         }
      } else {
         gameLinkEnabled = false;
      }

   }

   /**
    * Bit 64 of flags means the advert is wanted. This returns the load bit only when it is wanted
    * and no image is held, and the release bit only when it is not wanted and an image is held.
    * Otherwise it returns 0, so no advert work is queued twice.
    */
   public static final int sceneFlagsFor(int flags) {
      if ((flags & 64) != 0) {
         if (!hasAdvertImage()) {
            return 16777216;
         }
      } else if (hasAdvertImage()) {
         return 33554432;
      }

      return 0;
   }

   public static boolean hasAdvertImage() {
      return adImage != null;
   }

   public static void loadAdvertImage() {
      adImage = loadImage("/advertisement.png");
   }

   public static void releaseAdvertImage() {
      adImage = null;
   }

   public static void flushScreen() {
      resetSound();
   }

   public static void releaseAdvert() {
      releaseAdvertImage();
   }

   public static void showQuitText() {
      showMessage(getString(1));
   }

   public static boolean isGameLinkEnabled() {
      return gameLinkEnabled;
   }

   public static void drawAdvert() {
      applyClipRect(15728944L);
      fillRectWithColor(0);
      // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen midpoint. adImage
      // must be loaded first, or drawImage receives null.
      graphics.drawImage(adImage, screenWidth / 2, screenHeight / 2, 3);
      popClipState();
      drawSoftKeys(false);
   }

   /**
    * On success, the pending request is dropped and action 61 is queued, without checking
    * bootLoading.
    */
   public static void restartPlayer() {
      if (isAvailable(65)) {
         requestedTasks = 0;
         setPendingAction(61);
      }

   }

   public static void endFrame() {
      drawCurrentColor();
      drawSoftKeys(false);
   }

   public static void showExitText() {
      showMessage(getString(1));
   }

   public static void showHelpText() {
      setStatus(getString(1));
   }

   public static void showScoreText() {
      String levelName = formatLevelName(currentStage);
      setText(getString(3));
      replacePlaceholders(textBuffer, 0, levelName);
      showMessage(textBuffer.toString());
   }

   public static void showBlank() {
      refreshText(null, false, false);
   }

   public static void showPauseText() {
      refreshText(getString(35), true, false);
   }

   public static void showResumeText() {
      refreshText(getString(40), true, false);
   }

   public static void showResumeLinked() {
      refreshText(getString(40), true, true);
   }

   public static void showOptionsText() {
      drawNotice(getString(9));
   }

   public static void showNoTitle() {
      setStatus(null);
   }

   public static void showNewGameText() {
      showIfReady(getString(43), true, false);
   }

   public static void showContinueText() {
      showWithLink(getString(43), true, false);
   }

   public static void showLinkMenu() {
      showWithLink(getStageHeading(), true, false);
   }

   public static void showLinkPrompt() {
      showPrompt(getStageHeading());
   }

   public static void showSettingsText() {
      drawNotice(getString(208));
   }

   public static void showBackText() {
      showIfReady(getString(4), true, false);
   }

   public static void showDoneText() {
      showAndClear(getString(4), true);
   }

   public static void showDoneWithRank() {
      showAndClear(getString(4), true);
      drawPromptText(getString(4), true, getScreen() == 24);
   }

   public static void showDoneAgain() {
      showAndClear(getString(4), true);
   }

   public static void showConfirmText() {
      drawMessage(getString(35), false, false, false);
   }

   public static void showRestartText() {
      drawNotice(getString(10));
   }

   public static void showQuitPrompt() {
      showMessage(getString(1));
   }

   public static void showScoreSummary() {
      String levelName = formatLevelName(currentStage);
      setText(getString(2));
      replacePlaceholders(textBuffer, 0, levelName);
      showMessage(textBuffer.toString());
   }

   public static void startScreen() {
      resetScreen();
   }

   public static void restorePage() {
      resetPage();
   }

   public static void showYesText() {
      showLinkState(true);
   }

   public static void showYesAgain() {
      showLinkState(true);
   }

   public static void showWaitAgain() {
      showWaitScreen();
   }

   public static void showWaitOnce() {
      showWaitScreen();
   }

   public static void showEmptyPrompt() {
      showPrompt("");
   }

   public static void showLoading() {
      resetScreen();
      refreshText(getString(0), false, true);
   }

   public static void showCountText() {
      showWithLink(getString(canAdvance() ? 234 : 235), false, false);
   }

   public static void showBusyAgain() {
      showBusyScreen();
   }

   public static void showBusyOnce() {
      showBusyScreen();
   }

   public static void showPlayText() {
      refreshText(getString(234), true, false);
   }

   public static void resetChoice() {
      drawLevelSelect();
   }

   /**
    * The best score replaces the first placeholder of string 213. The result becomes the panel
    * title under string 231.
    */
   public static void showBestScore() {
      setText(getString(213));
      replacePlaceholders(textBuffer, 0, String.valueOf(score));
      showWithTitle(getString(231), false, textBuffer.toString(), false);
   }

   public static void showSoundText() {
      refreshText(getString(235), true, false);
   }

   public static void showTitleText() {
      showMessage(getString(5));
   }

   public static void showTitleOnce() {
      showMessage(getString(5));
   }

   public static void showSingleText() {
      showAndClear(getString(4), true);
   }

   public static void showEmptyTitle() {
      showWithLink("", true, false);
   }

   public static void hideLink() {
      if (hasPendingDraw()) {
         drawMessage(null, false, false, true);
      }

   }

   public static void clearLinkOnce() {
      clearLinkState();
   }

   public static void clearLinkTwice() {
      clearLinkState();
   }

   public static void showIntroText() {
      refreshText(getString(232), false, false);
   }

   public static void showLifeText() {
      showWithLink(getString(231), false, false);
   }

   public static void showLifeAgain() {
      showWithLink(getString(231), false, false);
   }

   public static void showGameOverText() {
      refreshText(getString(39), false, false);
   }

   public static void showRetryText() {
      showMessage(getString(1));
   }

   public static void showLevelText() {
      showMessage(getString(6));
   }

   public static void showRetryOnce() {
      showMessage(getString(1));
   }

   public static void clearPage() {
      openPage(null, false);
   }

   public static void clearPageOnce() {
      openPage(null, false);
   }

   // Runs the task belonging to one pending bit
   public static void handleEvent(int event) {
      switch(event) {
      case 1:
         saveRecord("dahcgd");
         return;
      case 2:
         loadRecord("dahcgd");
         return;
      case 16:
         enterStage3();
         return;
      case 32:
         resetGameState();
         saveRecord("dahcgd");
         return;
      case 64:
         setMusicState(itemCount2);
         loadGameLink();
         break;
      case 16777216:
         loadAdvertImage();
         return;
      case 33554432:
         releaseAdvertImage();
      default:
         return;
      }

   }

   /**
    * Clears the bit before it is handled, so each queued task runs once per queueing. counters[1]
    * counts taken tasks, so counters must already hold at least two entries here.
    */
   public static boolean takeEvent(int mask) {
      boolean taken;
      if (taken = (pendingTasks & mask) != 0) {
         pendingTasks &= ~mask;
         ++counters[1];
      }

      return taken;
   }

   // Handles the lowest pending bit; true once none are left
   public final boolean processEvents() {
      for(int i = 0; i < 32; ++i) {
         int bit;
         if (takeEvent(bit = 1 << i)) {
            handleEvent(bit);
            break;
         }
      }

      if (pendingTasks == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Copies requested task bits into the pending set. Only the low 24 bits of requestedTasks are taken
    * (16777215 masks bits 0 to 23), so the advert bits 24 and 25 can only come from sceneFlagsFor.
    * For example, requestedTasks 48 queues bits 16 and 32 and adds bitCount(48) to the result.
    */
   public static int countPendingBits(int flags) {
      int count = 0;
      int requestBits;
      if ((requestBits = requestedTasks & 16777215) != 0) {
         pendingTasks |= requestBits;
         count += bitCount(requestBits);
      }

      int sceneBits;
      if ((sceneBits = sceneFlagsFor(flags)) != 0) {
         pendingTasks |= sceneBits;
         count += bitCount(sceneBits);
      }

      return count;
   }

   public static final void resetGameState() {
      initProgress();
      readCheatFlag();
      initProgress();
      clearHighScores();
      enableSound();
   }

   /**
    * The innermost call runs first, and each result is passed as the offset for the next step.
    * Reordering the calls changes which bytes each step sees.
    */
   public static final int writeGameData(byte[] data, int offset) {
      return saveStream(data, saveHighScores(data, saveProgress(data, saveVolume(data, offset))));
   }

   public static final int readGameData(byte[] data, int offset) {
      return loadStream(data, loadHighScores(data, readFlags(data, loadVolume(data, offset))));
   }

   public static void tickPlayerA() {
      // Shared pattern of the tick methods: requestedTasks is set first to the task bit wanted next,
      // for example 16 here, which handleEvent maps to enterStage. It is cleared only when
      // isAvailable passes, so a failed check leaves the request standing.
      int flags = 5 | mapStateMask();
      requestedTasks = 16;
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      if (isAvailable(flags)) {
         requestedTasks = 0;
         // bootLoading is a one-shot switch: the first success after it is set queues action 62
         // and turns it off, and every later success queues 61.
         if (bootLoading) {
            setPendingAction(62);
            bootLoading = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   public static void tickPlayerB() {
      int flags = 9 | mapStateFlags();
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      if (isAvailable(flags)) {
         requestedTasks = 0;
         if (bootLoading) {
            setPendingAction(62);
            bootLoading = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   public static void tickPlayerC() {
      requestedTasks = 2;
      if (isAvailable(1)) {
         requestedTasks = 0;
         if (bootLoading) {
            setPendingAction(62);
            bootLoading = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   /**
    * Unlike the other tick methods, this one leaves requestedTasks unchanged when the check fails, so
    * it keeps whatever an earlier call set.
    */
   public static void tickPlayerD() {
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      if (isAvailable(3)) {
         requestedTasks = 0;
         if (bootLoading) {
            setPendingAction(62);
            bootLoading = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   public static void tickGc() {
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      // The collection runs only when the check passes, before the next action is queued.
      if (isAvailable(16)) {
         System.gc();
         requestedTasks = 0;
         if (bootLoading) {
            setPendingAction(62);
            bootLoading = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   public static void tickPlayerE() {
      requestedTasks = 1;
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      if (isAvailable(3)) {
         requestedTasks = 0;
         if (bootLoading) {
            setPendingAction(62);
            bootLoading = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   public static void tickCopyScores() {
      int flags = 9 | mapStateFlags();
      requestedTasks = 1;
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      // On success counters[1], which takeEvent increments, is reset to counters[0] before the
      // next action is queued.
      if (isAvailable(flags)) {
         counters[1] = counters[0];
         requestedTasks = 0;
         if (bootLoading) {
            setPendingAction(62);
            bootLoading = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   public static void tickPlayerF() {
      requestedTasks = 1;
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      if (isAvailable(35)) {
         requestedTasks = 0;
         if (bootLoading) {
            setPendingAction(62);
            bootLoading = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   public static void tickPlayerG() {
      int featureMask = getFeatureMask();
      requestedTasks = 32;
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      if (isAvailable(featureMask)) {
         requestedTasks = 0;
         if (bootLoading) {
            setPendingAction(62);
            bootLoading = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   public static void tickPlayerH() {
      int featureMask = getFeatureMask();
      requestedTasks = 64;
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      if (isAvailable(featureMask)) {
         requestedTasks = 0;
         if (bootLoading) {
            setPendingAction(62);
            bootLoading = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   /**
    * As in tickPlayerD, a failed check leaves requestedTasks as it was.
    */
   public static void tickPlayerI() {
      int featureMask = getFeatureMask();
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      if (isAvailable(featureMask)) {
         requestedTasks = 0;
         if (bootLoading) {
            setPendingAction(62);
            bootLoading = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   /**
    * Maps the mode to a single bit between 128 and 1048576 (bits 7 to 20). Modes 3, 9 and 16 share
    * 512, modes 13 and 15 share 65536, and modes 2 and 17 share 2048. Any other mode gives 0, so
    * callers test only their base bits.
    */
   public static final int mapStateFlags() {
      switch(getLevelIndex()) {
      case 0:
         return 128;
      case 1:
         return 256;
      case 2:
         return 2048;
      case 3:
      case 9:
      case 16:
         return 512;
      case 4:
         return 1024;
      case 5:
         return 4096;
      case 6:
         return 8192;
      case 7:
         return 16384;
      case 8:
         return 32768;
      case 10:
         return 131072;
      case 11:
         return 262144;
      case 12:
         return 524288;
      case 13:
      case 15:
         return 65536;
      case 14:
         return 1048576;
      case 17:
         return 2048;
      default:
         return 0;
      }
   }

   /**
    * Gives one of bits 21 to 24 for a group of modes, and 0 for every mode not listed. tickPlayerA
    * ORs it with 5.
    */
   public static final int mapStateMask() {
      switch(getLevelIndex()) {
      case 3:
      case 9:
      case 16:
         return 4194304;
      case 4:
      case 8:
         return 2097152;
      case 7:
      case 12:
         return 16777216;
      case 13:
      case 14:
      case 15:
         return 8388608;
      default:
         return 0;
      }
   }


    public static int appState;
    public static int canvasWidth;
    public static int canvasHeight;
    private static boolean exiting;
    private static boolean soundLoaded;
    private static byte[][] spriteData;
    private static short[][] spritePalettes;
    private static int currentTrack;
    private static int nextTrack;
    private static int trackLoops;
    private static boolean musicPlaying;
    private static boolean timerRunning;
    public static boolean gameCompleted;
    public static boolean completionPending;
    public static int tileAspect;
    private static int pendingMoney;
    public static int money;
    private static int pendingScore;
    public static int elapsedTicks;
    public static int lastUpdateTime;
    public static int lastDropX;
    public static int lastDropY;
    public static int startWaypoint;
    public static int exitWaypoint;
    public static int bonusWaypoint;
    public static boolean firstDrop;
    public static boolean levelEnded;
    private static String levelName;
    public static int waveIndex;
    public static int waveTimer;
    public static int killCount;
    public static int selectedOption;
    public static int menuOffset;
    public static boolean hudDirty;
    public static String playerName;

    private static final boolean isSlotAvailable(int slot) {
        int result;
        // a result of 2 makes the slot available only when queueItems does not list it; any other
        // result is used as an index into slotItems
        if ((result = getFrameCell(1, slot, 0)) == 2) {
            int found = 0;
            for (int j = 0; j < queueSize; j++) {
                if (queueItems[j] == slot) {
                    found = 1;
                    break;
                }
            }
            if (found == 0) {
                return true;
            }
            return false;
        }
        if (slotItems[result] == slot) {
            return true;
        }
        return false;
    }

    private static final void startScreenTimer() {
        cache.reset();
        screenStartTime = getTicks();
        // updateState compares currentTick with the new end before drawOverlay next takes it: left
        // at the old screen's time, a screen entered by a pending action (game-over banner 38)
        // would time out at once.
        currentTick = screenStartTime;
        if (checkCondition(getSlotAction(57) & 0xff)) {
            // the upper 16 bits hold the screen's duration
            int duration;
            // a zero duration uses Integer.MAX_VALUE as the end, so the screen never times out
            if ((duration = getFrameCell(0, currentScreen, 1) >>> 16) > 0) {
                screenEndTime = screenStartTime + duration;
                return;
            }
            screenEndTime = Integer.MAX_VALUE;
        }
    }

    private static final void clearSlots() {
        queueSize = 0;
        for (int j = 0; j < slotItems.length; j++) {
            // -128 marks an empty entry
            slotItems[j] = -128;
        }
    }

    public static final boolean advancePhase() {
        // an empty list never changes the selection
        if (getQueueSize() == 0) {
            return false;
        }
        int current;
        int index = current = getCurrentItemId();
        switch (currentScreen) {
            case 2:
            case 8:
            case 9:
            case 11:
            case 21:
            case 23:
                // only these screens move the selection; elsewhere index stays equal to current
                // and false is returned
                index = cycleSelection(getCurrentItemId(), getQueueSize(), true);
                break;
            default:
                break;
        }
        if (index != current) {
            setCurrentItemId(index);
            return true;
        }
        return false;
    }

    public static final void drawLayer(int style, Graphics g, int x, int y, int w, int h, int rows) {
        // values outside 1 to 4 draw nothing
        switch (style) {
            case 1:
                drawHighlightFrame(g, x, y, w, h, rows);
                break;
            case 2:
                drawPlainFrame(g, x, y, w, h, rows);
                break;
            case 3:
                drawMeter(g, x, y, w, h, rows);
                break;
            case 4:
                drawSliderMeter(g, x, y, w, h, rows);
                break;
        }
    }

    public static final void resetProgress() {
        difficulty = 0;
        gameCompleted = false;
        completionPending = false;
    }

    public static final int saveStream(byte[] data, int pos) {
        // writes the same pair 18 times, 36 bytes from pos on, and returns the offset past them;
        // completion is stored inverted, 0 meaning completed
        for (int j = 0; j < 18; j++) {
            data[pos++] = gameCompleted ? (byte) 0 : (byte) 1;
            data[pos++] = difficulty;
        }
        return pos;
    }

    public static final int loadStream(byte[] data, int pos) {
        // reads the same 36 bytes; each pair overwrites the previous one, so only the last pair
        // counts
        for (int j = 0; j < 18; j++) {
            gameCompleted = data[pos++] == 0;
            difficulty = data[pos++];
        }
        return pos;
    }

    public static String getTitle() {
        return getString(230);
    }

    public static boolean isGameCompleted() {
        return gameCompleted;
    }

    public static boolean isCompletionPending() {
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

    // The choice is stored at once, as selectCurrentLanguage stores the language.
    public static final void saveSettings() {
        saveRecord("dahcgd");
    }

    public static final void markCompleted() {
        gameCompleted = true;
        completionPending = true;
        levelUnlocked[18] = true;
    }

    public static final void initWorldMetrics() {
        worldWidth = toWorld(24 * mapWidth);
        worldHeight = toWorld(24 * mapHeight);
        // 24 * mapHeight divided by the square root of 2, e.g. mapHeight 20 gives sqrt(115200) =
        // 339; the squared product overflows an int beyond about 1930 rows
        isoOffset = isqrt(24 * mapHeight * 24 * mapHeight / 2);
        tileAspect = divFixed(24 << 12, 17 << 12);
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
     * removes isoOffset, scales to world units and rotates by 45 degrees; results land in popupDx
     * and popupDy and are overwritten by the next call
     */
    public static final void screenToWorld(int x, int y) {
        int offsetX = toWorld(x - isoOffset);
        int offsetY = toWorld(y);
        int xPlus = sinScaled(45, offsetX);
        int yMinus = sinScaled(-45, offsetY);
        int yPlus = sinScaled(45, offsetY);
        int xMinus = sinScaled(-45, offsetX);
        popupDx = xPlus - yMinus;
        popupDy = yPlus + xMinus;
    }

    /**
     * rotates back, scales to pixels and adds isoOffset; results land in cameraTargetX and cameraTargetY,
     * which callers such as expireObject read right after the call
     */
    public static final void worldToScreen(int x, int y) {
        int xBack = sinScaled(135, x);
        int yFront = sinScaled(45, y);
        int yBack = sinScaled(135, y);
        int xFront = sinScaled(45, x);
        cameraTargetX = toScreen(xBack - yFront) + isoOffset;
        cameraTargetY = toScreen(yBack + xFront);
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
    public static final long tileToWorld(int tileX, int tileY) {
        // the mask keeps a negative y from sign-extending over x; unpack with (int) (v >> 32) and
        // (int) v
        return (long) tileToWorldX(tileX) << 32 | tileToWorldY(tileY) & 0xffffffffL;
    }

    public static final int scaleForDistance(int dx, int dy, int limit) {
        int absX = dx < 0 ? -dx : dx;
        int absY = dy < 0 ? -dy : dy;
        int distance;
        // octagonal length estimate without a square root, e.g. 3000 and 4000 give max(4666, 4000)
        // = 4666 against a true 5000
        if ((distance = max((absX + absY) * 2 / 3, max(absX, absY))) > limit) {
            // beyond the limit the result is distance divided by limit; within it 4096 is
            // returned, matching the 12 bit shifts used for world units
            return divFixed(distance, limit);
        }
        return 4096;
    }

    public static final boolean isWithinRadius(int dx, int dy, int radius) {
        // squared lengths are compared so no root is needed; a point exactly on the radius counts
        // as inside
        if (mulFixed(dx, dx) + mulFixed(dy, dy) <= mulFixed(radius, radius)) {
            return true;
        }
        return false;
    }

    public static final void initArrays() {
        // the arrays are allocated only on the first call; later calls just reset them
        if (unitKinds == null) {
            unitX = new int[125];
            unitY = new int[125];
            unitKinds = new byte[125];
            leftEdge = new int[125];
            topEdge = new int[125];
            widths = new int[125];
            heights = new int[125];
            attackTimer = new int[125];
            drawOrder = new int[125];
            unitFacing = new byte[30];
            facingTime = new int[30];
            unitFrame = new byte[30];
            unitGroup = new byte[30];
            buildingMode = new byte[30];
            unitStateTime = new int[30];
            unitTarget = new int[30];
            buildingFlag = new byte[30];
            buildingLastHit = new int[30];
            lastDx = new int[125];
            lastDy = new int[125];
            groupTargetY = new int[30];
            groupTargetX = new int[30];
            groupSize = new int[30];
            groupWaypoint = new byte[30];
            groupKind = new byte[30];
            buildingStart = new int[30];
            attackX = new int[35];
            attackY = new int[35];
            effectParam = new int[35];
            damageB = new int[35];
            itemTimes = new int[35];
            attackRadius = new int[35];
            ownerUnit = new int[35];
            objectHealth = new byte[60];
            notices = new String[5];
        }
        resetObjects();
    }

    public static final void resetObjects() {
        // -1 in unitKinds marks a free slot
        for (int j = 0; j < 125; j++) {
            unitX[j] = -1;
            unitY[j] = -1;
            unitKinds[j] = -1;
            leftEdge[j] = -1;
            topEdge[j] = -1;
            drawOrder[j] = -1;
            attackTimer[j] = Integer.MAX_VALUE;
        }
        for (int j = 0; j < 30; j++) {
            unitFrame[j] = 0;
            // units start at level 1; the group arrays share this loop because there are as many
            // groups as units
            unitFacing[j] = 1;
            unitGroup[j] = -1;
            unitTarget[j] = -1;
            groupSize[j] = 0;
            groupTargetX[j] = -1;
            groupTargetY[j] = -1;
            facingTime[j] = 0;
            groupWaypoint[j] = -1;
            groupKind[j] = 0;
            buildingLastHit[j] = -1;
        }
        resetEffects();
        pendingMoney = 0;
        money = 0;
        pendingScore = 0;
        score = 0;
        lastUpdateTime = 0;
        elapsedTicks = 0;
        selectedUnit = -1;
        noticeEffect = -1;
        itemCount = 0;
        startWaypoint = -1;
        exitWaypoint = -1;
        bonusWaypoint = -1;
        levelEnded = false;
        firstDrop = true;
    }

    // The slots above were emptied without removeEntity, so the counts and slot references it
    // keeps are cleared here too.
    public static final void resetEffects() {
        staticCount = 0;
        activeUnits = 0;
        effectCount = 0;
        activeBuildings = 0;
        altTarget = -1;
        pickupSlot = -1;
        baseIndex = -1;
        rewardSlot = -1;
    }

    public static final void spawnDrop(int x, int y) {
        int index = spawnEffect(54, 1, x, y, -1, -1, -1, -1, -1);
        lastDropX = x;
        lastDropY = y;
        // when no drop object can be created the unit spawns at once, with the same spawnMobile call
        // that an expired type 54 object makes after 1600 ms
        if (index != -1) {
            attackTimer[index] = 1600;
            return;
        }
        spawnMobile(0, x, y, (byte) 0);
        activeCursor.trigger();
    }

    public static final void destroyPlayer() {
        cancelSelection();
        // without a player, or without a slot for the type 55 object, the state changes at once
        // instead of after the 1600 ms that object's expiry waits
        if (selectedUnit == -1) {
            setPendingAction(64);
            return;
        }
        int index;
        if ((index = spawnEffect(55, 1, unitX[selectedUnit], unitY[selectedUnit], -1, -1, -1, -1, -1)) != -1) {
            attackTimer[index] = 1600;
            removeEntity(selectedUnit);
            return;
        }
        setPendingAction(64);
    }

    public static final void updateObjects() {
        int now = getPosA();
        if (updatesEnabled) {
            updateUnits();
            moveUnits();
        }
        updateProjectiles();
        // resizeShot runs every other frame, while isCollidingWithAny runs every frame
        int oddFrame = (frameTick & 1) == 1 ? 1 : 0;
        for (int i = 0; i < 125; i++) {
            if (unitKinds[i] != -1) {
                // Integer.MAX_VALUE means no countdown; any other value drops by the game time
                // elapsed since the previous update, and the object expires once it goes below
                // zero
                if (attackTimer[i] != Integer.MAX_VALUE) {
                    attackTimer[i] -= now - lastUpdateTime;
                    // when expireObject returns false the object keeps its slot and still gets its
                    // per-type handling below
                    if (attackTimer[i] < 0 && expireObject(i)) {
                        continue;
                    }
                }
                // slots 90 to 124 hold effect objects, and i - 90 indexes the 35 effect arrays
                if (i >= 90) {
                    int slot = i - 90;
                    if (unitKinds[i] >= 62 && unitKinds[i] <= 69 || unitKinds[i] == 14) {
                        if (oddFrame != 0) {
                            resizeShot(i);
                        }
                        isCollidingWithAny(i);
                    }
                    if (unitKinds[i] == 71) {
                        int startTime = itemTimes[slot];
                        // two steps, each taken once: 500 ms after the effect starts, an explosion
                        // at the player's position offset by half its size; on a later update a
                        // type 47 object and a 250 ms countdown on the player, so the player
                        // object expires shortly after
                        if (effectParam[slot] == 0 && now - startTime > 500 && selectedUnit != -1) {
                            explodeAt(2, unitX[selectedUnit] - (widths[selectedUnit] >> 1), unitY[selectedUnit] - (heights[selectedUnit] >> 1));
                            effectParam[slot]++;
                        } else if (effectParam[slot] == 1 && now - startTime > 500 && selectedUnit != -1) {
                            int index;
                            if ((index = spawnEffect(47, getFrameCell(9, 0, 0), unitX[selectedUnit], unitY[selectedUnit], -1, -1, -1, 0, -1)) != -1) {
                                attackTimer[index] = 500;
                            }
                            attackTimer[selectedUnit] = 250;
                            effectParam[slot]++;
                        }
                    }
                }
            }
        }
        sortDrawOrder();
        lastUpdateTime = now;
    }

    public static final boolean expireObject(int obj) {
        byte type;
        if ((type = unitKinds[obj]) >= 0 && type <= 10) {
            worldToScreen(unitX[obj], unitY[obj]);
            if (type == 7) {
                explodeAt(4, unitX[obj], topEdge[obj]);
            } else if (type != 0) {
                Effects.emitDrift(cameraTargetX << 12, cameraTargetY << 12, 1000, 1024, obj);
                for (int n = 0; n < 3; n++) {
                    int offsetX = -7 + randomBelow(15);
                    int offsetY = -7 + randomBelow(15);
                    drawOnMapBuffer(62, cameraTargetX + offsetX, cameraTargetY + offsetY, randomBelow(5));
                }
            }
        } else if (type == 64) {
            // e.g. a parameter of 45 gives size 3; anything below 15 gives 0
            explodeAt(2 * effectParam[obj - 90] / 30, unitX[obj], unitY[obj]);
        } else if (type == 53) {
            expireUnits();
        } else if (type == 49) {
            awardMarkerScore(effectParam[obj - 90], obj);
        } else if (type == 71) {
            // with no reserves left the game ends, otherwise a new drop lands where this object
            // was
            if (livesLeft <= 0 && !gameLost) {
                showGameOver();
            } else if (!gameLost) {
                spawnDrop(unitX[obj], unitY[obj]);
            }
        } else if (type == 54) {
            spawnMobile(0, unitX[obj], unitY[obj], (byte) 0);
            if (firstDrop) {
                int mode;
                // the first drop shows tutorial 0 except in modes 9 and 16 and skips the cursor
                // trigger
                if ((mode = getLevelIndex()) != 9 && mode != 16) {
                    showNotice(0);
                }
                firstDrop = false;
            } else {
                activeCursor.trigger();
            }
        } else if (type == 55) {
            setPendingAction(64);
        } else if (type == 58) {
            byte waypoint;
            locateTile(waypoint = (byte) effectParam[obj - 90]);
            int index;
            // a type 57 object delays the script spawn by 1600 ms; if none can be created the
            // spawn happens at once
            if ((index = spawnEffect(57, 1, baseX, baseY, -1, -1, -1, waypoint, -1)) != -1) {
                attackTimer[index] = 1600;
            } else {
                ScriptPlayer.spawnObject(10, 1, waypoint, (byte) -1, (byte) -1, (byte) 10, true);
            }
        } else if (type == 57) {
            ScriptPlayer.spawnObject(10, 1, (byte) effectParam[obj - 90], (byte) -1, (byte) -1, (byte) 10, true);
        } else if (type == 59) {
            damageArea(6, unitX[obj], unitY[obj], true);
            locateTile(81);
            worldToScreen(baseX, baseY);
            // one tile lower
            cameraTargetY += 24;
            int count = 0;
            // covers an 8 by 8 diamond of tiles around the waypoint
            for (int row = 0; row < 8; row++) {
                // steps of 17 pixels, e.g. row 3 starts 51 pixels up and left
                int rowX = cameraTargetX - row * 17;
                int rowY = cameraTargetY - row * 17;
                for (int col = 0; col < 8; col++) {
                    int x = rowX + col * 17;
                    int y = rowY - col * 17;
                    drawOnMapBuffer(43, x, y, 0);
                    // smoke only on the first three rows, 24 of the 64 tiles
                    if (row < 3) {
                        Effects.emitBurst(x + (24 + randomBelow(24)) << 12, y + (24 + randomBelow(24)) << 12, 2000, 9);
                    }
                }
            }
        } else if (type == 50 && effectParam[obj - 90] == pendingWaypoint) {
            // the trigger object stays in place; setting its timer back to Integer.MAX_VALUE keeps
            // it from expiring again on the next update
            commitSelection();
            attackTimer[obj] = Integer.MAX_VALUE;
            return false;
        }
        removeEntity(obj);
        return true;
    }

    public static final void updateUnits() {
        if (updatesEnabled && selectedUnit != -1 && !gameLost) {
            int now = getPosB();
            // firing is checked every 5th frame, movement and state timeouts every 4th
            int fireFrame = frameTick % 5 == 0 ? 1 : 0;
            int moveFrame = frameTick % 4 == 0 ? 1 : 0;
            for (int unit = 0; unit < 30; unit++) {
                // units occupy object slots 60 to 89, so unit n is object n + 60; the same loop
                // index also serves as a group index further down, since groups share the 0 to 29
                // range
                int obj = unit + 60;
                // units with a running countdown are on their way out and get no state handling
                if (moveFrame != 0 && unitKinds[obj] != -1 && attackTimer[obj] == Integer.MAX_VALUE) {
                    if (exitWaypoint != -1 && obj == selectedUnit) {
                        locateTile(exitWaypoint);
                        // the exit counts once the player's position, offset by half its size,
                        // lies within exitRadius of the exit waypoint
                        if (isWithinRadius(baseX - (unitX[obj] - (widths[obj] >> 1)), baseY - (unitY[obj] - (heights[obj] >> 1)), tileSize)) {
                            showLevelComplete();
                        }
                    }
                    if (obj != selectedUnit) {
                        // timeouts in ms: state 4 returns to 0 after 500, 5 to 0 after 5000, 9 to
                        // 11 after 12000, 11 to 0 after 500, 12 to 11 after 6000
                        switch (buildingMode[unit]) {
                            case 2:
                                break;
                            case 4:
                                if (now > unitStateTime[unit] + 500) {
                                    setOrder(unit, (byte) 0, -1, false);
                                    if (groupKind[unitGroup[unit]] != 7) {
                                        setUnitState(unitGroup[unit], (byte) 7, unit, false);
                                    }
                                }
                                break;
                            case 5:
                                if (now > unitStateTime[unit] + 5000) {
                                    setOrder(unit, (byte) 0, -1, false);
                                }
                                break;
                            case 9:
                                if (now > unitStateTime[unit] + 12000) {
                                    setOrder(unit, (byte) 11, -1, true);
                                }
                                break;
                            case 11:
                                if (unitStateTime[unit] + 500 < now) {
                                    setOrder(unit, (byte) 0, -1, false);
                                }
                                break;
                            case 12:
                                if (now > unitStateTime[unit] + 6000) {
                                    setOrder(unit, (byte) 11, -1, true);
                                }
                                break;
                            default:
                                {
                                    byte group = unitGroup[unit];
                                    int dx = groupTargetX[group] - unitX[obj];
                                    int dy = groupTargetY[group] - unitY[obj];
                                    // 104448 is 1.5 tiles
                                    if (groupKind[group] == 8 && isWithinRadius(dx, dy, 104448)) {
                                        setUnitState(group, (byte) 10, unit, false);
                                        break;
                                    }
                                    // 34816 is half a tile; arriving at the group's own waypoint
                                    // means the unit escapes
                                    if (isWithinRadius(dx, dy, 34816)) {
                                        locateTile(groupWaypoint[group]);
                                        if (groupTargetX[group] == baseX && groupTargetY[group] == baseY) {
                                            removeEntity(obj);
                                            itemCount++;
                                            // the game ends only on the last life, once escapes
                                            // exceed the limit
                                            if (tutorialStep <= 1 && itemCount > computeScore()) {
                                                showGameOver();
                                                break;
                                            }
                                            showNotice(3);
                                            break;
                                        }
                                        if (groupKind[group] != 9) {
                                            // tile 31 matters only while specialTile is set
                                            if (rewardSlot != -1 && getTile(toTile(groupTargetX[group]), toTile(groupTargetY[group])) == 31 && tryCollectReward(obj)) {
                                                // continue also skips the group update for the group
                                                // whose index equals this unit's, for this frame
                                                continue;
                                            }
                                            groupTargetX[group] = baseX;
                                            groupTargetY[group] = baseY;
                                        }
                                    }
                                    break;
                                }
                        }
                    }
                }
                if (groupSize[unit] > 0) {
                    if ((groupKind[unit] != 5 || buildingStart[unit] + 5000 >= now) && groupKind[unit] == 2 && buildingStart[unit] + 500 < now) {
                        int leader = findEnemySlot(unit);
                        // a leader of type below 6 gives order 7, any other order 8; leader - 60
                        // turns the object back into a unit index
                        setUnitState(unit, unitKinds[leader] < 6 ? (byte) 7 : (byte) 8, leader - 60, false);
                    }
                    if (fireFrame != 0 && groupKind[unit] == 10) {
                        for (int member = 0; member < 30; member++) {
                            int memberObj = member + 60;
                            if (unitKinds[memberObj] != -1 && unitGroup[member] == unit) {
                                // difficulty indexes the delay arrays directly, so it must stay
                                // within their length; only 0 and 1 are set in this file
                                int fireDelay = fireDelayLight[difficulty];
                                if (unitKinds[memberObj] >= 8) {
                                    fireDelay = fireDelayHeavy[difficulty];
                                }
                                if (buildingMode[member] == 0) {
                                    unitFrame[member] = 4;
                                    launchMissile(member, findTarget(member));
                                } else if (buildingMode[member] == 2 && now > unitStateTime[member] + fireDelay) {
                                    unitFrame[member] = 4;
                                    int target;
                                    if ((target = unitTarget[member]) != -1) {
                                        target = findTarget(member);
                                    }
                                    if (target != -1) {
                                        // same packing as tileToWorld, with dx in the upper
                                        // word and dy masked into the lower
                                        long delta = (long) (unitX[target] - unitX[memberObj]) << 32 | unitY[target] - unitY[memberObj] & 0xffffffffL;
                                        int angle = angleFromPacked(delta);
                                        if (unitKinds[memberObj] == 10) {
                                            // three shots spread 20 degrees apart
                                            int shotAngle = angle - 20;
                                            for (int shot = 0; shot < 3; shot++) {
                                                long offset = packVector(360 - shotAngle, maxRange);
                                                int endX = unitX[memberObj] + (int) (offset >> 32);
                                                int endY = unitY[memberObj] + (int) offset;
                                                spawnEffect(67, toWorld(2), unitX[memberObj], unitY[memberObj], endX, endY, member, -1, 0);
                                                shotAngle += 20;
                                            }
                                        } else {
                                            long offset = packVector(360 - angle, maxRange);
                                            int endX = unitX[memberObj] + (int) (offset >> 32);
                                            int endY = unitY[memberObj] + (int) offset;
                                            spawnEffect(67, toWorld(2), unitX[memberObj], unitY[memberObj], endX, endY, member, -1, 0);
                                        }
                                        // restarting the state time makes the next shot wait a
                                        // full fire delay
                                        unitStateTime[member] = now;
                                        int flash;
                                        if ((flash = spawnEffect(60, toWorld(2), unitX[memberObj], unitY[memberObj], -1, -1, member, -1, 0)) != -1) {
                                            // the muzzle flash lasts 150 ms
                                            attackTimer[flash] = 150;
                                        }
                                        setFacing(member, (byte) dominantMask(leftEdge[target] - leftEdge[memberObj], topEdge[target] - topEdge[memberObj]), false);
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
            if (unitKinds[i + 60] != -1 && attackTimer[i + 60] == Integer.MAX_VALUE) {
                updateUnit(i);
            }
        }
    }

    public static final int getUnitTargetX(int unit) {
        byte group = unitGroup[unit];
        // -1 whenever the unit is in any state other than 0
        if (buildingMode[unit] != 0) {
            return -1;
        }
        return groupTargetX[group];
    }

    public static final int getUnitTargetY(int unit) {
        byte group = unitGroup[unit];
        if (buildingMode[unit] != 0) {
            return -1;
        }
        return groupTargetY[group];
    }


    private static int cursorX3;
    private static int cursorY3;
    private static int cameraY2;
    private static int levelState;
    private static int imageCount;
    private static int imageWidth;
    private static int imageHeight;
    public static int enemyFlags[];
    public static int tileIndex;
    public static int currentAngle;
    public static int itemAppearTimes[];
    public static int currentSlot;
    public static int queuedWaypoint;
    public static int turnMomentum;
    public static boolean exitReached;
    public static boolean finalLevelWasUnlocked;
    public static int aliveCount;
    public static String defaultText;
    /**
     * Deadline set by the script timing op (getPosB() plus a delay) and read back by the next one.
     */
    public static int scriptDelayEnd;

    public static final void resetLevelState()
    {
        aimAngle = 0;
        currentAngle = aimAngle;
        turnMomentum = 0;
        updateCamera(false);
        updatesEnabled = false;
        pendingWaypoint = -1;
        queuedWaypoint = -1;
        idleDuration = -1;
        // currentSlot starts at 2, the same slot startLevel places the cursor on. Elsewhere, -1 in
        // these fields means none.
        currentSlot = 2;
        activeEffect = -1;
    }

    public static final void enableUpdates()
    {
        updatesEnabled = true;
    }

    public static final void disableUpdates()
    {
        updatesEnabled = false;
    }

    
    public static final void updateRotation()
    {
        int turnDir = -horizontalDir(getDirectionKeys(false));
        
        // Reversing the input drops the opposing momentum at once, so the turn changes direction
        // on the same tick instead of first braking.
        if (turnDir != 0 && signum(turnMomentum) == -signum(turnDir))
            turnMomentum = 0;
        
        // For an input of 1 this adds 2*13/10 = 2 per tick. Java integer division truncates toward
        // zero, so -1 adds -2.
        turnMomentum += (turnDir << 1) * 13 / 10;
        
        // Damping truncates toward zero, so held input settles at a momentum of 9: 0, 1, 2 and so
        // on up to 9, after which (9+2)*9/10 stays at 9. Released momentum decays to zero within a
        // few ticks (2 becomes 1, then 0).
        turnMomentum = turnMomentum * 9 / 10;
                
        // Each tick turns the aim by at most 17 degrees, whatever the momentum.
        aimAngle = normalizeAngle(aimAngle + min(Math.abs(turnMomentum), 17) * signum(turnMomentum));
        
        // currentAngle follows aimAngle like a damped spring: the gap, taken the short way
        // round (-180 to 179), is added to angleVelocity, which is damped by 9/10 and applied
        // with the same 17 degree cap.
        int angleGap = normalizeAngle(aimAngle - currentAngle + 180) - 180;
        
        // Velocity pointing away from the target is discarded, so the follow turns back toward it
        // at once.
        if (angleGap != 0 && signum(angleVelocity) == -signum(angleGap))
            angleVelocity = 0;
        
        angleVelocity += angleGap;
        
        angleVelocity = angleVelocity * 9 / 10;
        
        currentAngle = normalizeAngle(currentAngle + min(Math.abs(angleVelocity), 17) * signum(angleVelocity));
    }

    public static final void updateGame()
    {
        // Nothing moves unless enableUpdates has run and allowRally is false.
        if (updatesEnabled && !allowRally)
        {
            updateRotation();
            
            updateCamera(false);
            
            updateIfMoving();
            
            if (actionType != -1)
            {
                // With an action pending, the attack fires only while select is held and isIdle
                // returns true.
                if (!isFirePressed())
                    return;
                
                if (isIdle())
                    performAttack();
            }
        }
    }


    public static final void updateCamera(boolean forceUpdate)
    {
        // Without force, this recomputes only while there is turning momentum. setOrientation sets
        // turnMomentum to 1 before calling here so the update runs.
        if (forceUpdate || turnMomentum != 0)
        {
            // The high 32 bits hold the x offset and the low 32 bits the y offset; the int cast
            // keeps the low half.
            long aimOffset = packVector(aimAngle, maxRange);
            
            hudX = cursorX + (int)(aimOffset >> 32);
            hudY = cursorY + (int)(aimOffset);
            
            
            int dx = hudX - cursorX;
            int dy = hudY - cursorY;
            
            // snap to a straight axis when the direction is close to it
            if (Math.abs(Math.abs(dx) - Math.abs(dy)) > (min(Math.abs(dx), Math.abs(dy)) << 1))
            {
                if (Math.abs(dx) > Math.abs(dy))
                    dy = 0;
                else
                    dx = 0;
            }
            
            if (selectedUnit != -1)
            {
                // Selected-unit arrays are indexed from selectedUnit - 60, so a selected unit id
                // is at least 60.
                unitFacing[selectedUnit - 60] = (byte)signFlags(dx, dy);
            }
            
            worldToScreen(cursorX, cursorY);
            
            // cameraTargetX and cameraTargetY must be read between the two worldToScreen calls,
            // because the second call overwrites them.
            int cursorScreenX = cameraTargetX;
            int cursorScreenY = cameraTargetY;
            
            worldToScreen(hudX, hudY);
            
            // The lag point sits 1/11 of the way from the cursor's tile value toward the aim
            // point's. For example, cursorScreenX=0 and a new target of 110 give 0 - (0-110)/11 = 10.
            targetX = cursorScreenX - (cursorScreenX - cameraTargetX) / 11;
            targetY = cursorScreenY - (cursorScreenY - cameraTargetY) / 11;
        }
    }

    public static final void updateSpriteTarget()
    {
        if (selectedUnit != -1)
        {
            // This points opposite the aim (aimAngle - 180) at a distance of 69632, the same
            // fixed-point tile length that spawnSprite divides by.
            long backOffset = packVector(normalizeAngle(aimAngle - 180), 69632);
            
            byte group = unitGroup[selectedUnit - 60];
            
            if (currentSlot != -1)
            {
                locateTile(currentSlot);
                
                // locateTile leaves the slot's position in baseX and baseY, and the unit is placed
                // one tile behind it relative to the aim.
                groupTargetX[group] = baseX + (int)(backOffset >> 32);
                
                groupTargetY[group] = baseY + (int)backOffset;
            }
        }
    }

    public static final void updateIfMoving()
    {
        if (turnMomentum != 0)
            updateSpriteTarget();
    }

    public static final int computeAimAngle()
    {
        // Random spread scales with turning momentum and leans in the turning direction.
        return aimAngle + randomBelow(1 + Math.abs(turnMomentum)) * signum(turnMomentum);
    }

    public static final void selectSlot(int waypoint)
    {
        // The call is ignored when the slot is already current, or after showGameOver has set
        // gameLost.
        if (currentSlot == waypoint || gameLost)
            return;
        
        // With no current slot, the request is only queued in queuedWaypoint; commitSelection later moves it
        // into pendingWaypoint.
        if (currentSlot == -1)
        {
            queuedWaypoint = waypoint;
            
            return;
        }
            
        if (activeEffect != -1)
            removeEntity(activeEffect);
        
        if (waypoint != -1)
        {
            pendingWaypoint = waypoint;
            
            locateTile(waypoint);
            
            int trigger = activeEffect = spawnEffect(50, 1, baseX, baseY, -1, -1, -1, waypoint, -1);
            
            // If no effect could be spawned, the move is committed immediately.
            if (trigger != -1)
                attackTimer[trigger] = 1000;
            
            else
                commitSelection();
        }
    }

    public static final void cancelSelection()
    {
        if (pendingWaypoint != -1)
        {
            if (currentSlot == -1)
                queuedWaypoint = -1;
            
            else
            {
                pendingWaypoint = -1;
                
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
            int group = unitGroup[selectedUnit - 60];
            locateTile(pendingWaypoint);
            groupTargetX[group] = baseX;
            groupTargetY[group] = baseY;
            currentSlot = pendingWaypoint;
            pendingWaypoint = queuedWaypoint;
            queuedWaypoint = -1;
        }
    }

    public static final void setOrientation(byte mode)
    {
        // Modes are the single bits 1, 2, 4 and 8, mapping to 90, 0, 270 and 180 degrees. Any
        // other value keeps the current aim and momentum.
        switch (mode)
        {
            case 1:
                aimAngle = 90;
                turnMomentum = 1;
                break;

            case 2:
                aimAngle = 0;
                turnMomentum = 1;
                break;

            case 4:
                aimAngle = 270;
                turnMomentum = 1;
                break;

            case 8:
                aimAngle = 180;
                turnMomentum = 1;
                break;

            default:
                break;
        }
        
        // Snapping currentAngle skips the follow animation, and a turnMomentum of 1 lets the unforced
        // updateCamera below run.
        currentAngle = aimAngle;
        
        updateCamera(false);
    }

    public static final void restartLevel()
    {
        initArrays();
    }

    public static final void loadLevel()
    {
        initLevelState();
        
        // The chunk holds the column count, the row count, mapWidth*mapHeight tile bytes in row-major
        // order, an entry list, and then the data passed to ScriptPlayer. The calls below read it
        // in that order.
        loadResourceChunk("/levels", getLevelIndex(), false);
        
        mapWidth = dataBuffer[0];
        mapHeight = dataBuffer[1];
        
        initWorldMetrics();
               
        ScriptPlayer.startSequence(readEntries(loadTileMap(2)));
        
        startLevel();
    }

    public static final void clearLevel()
    {
        refreshStats();
        
        clearMap();
        
        Effects.reset();
        
        resetCommand();
        
        
        statusText = null;
    }

    private static final void initLevelState()
    {
        exitReached = false;
        
        // showLevelComplete sets it with exitReached to spare the player while it beams out; no
        // other line clears it, and startRetreat would spare the player in every later level.
        gameWon = false;
        
        // Set by the last death, cleared only when a player spawns: left set after a game over,
        // it would hold the new level's script (ScriptPlayer.step), so no player would beam in.
        allowRally = false;
        
        gameLost = false;
        
        tutorialStep = 0;
        
        resetShotStats();
        
        ScriptPlayer.allocate();
        
        resetCommand();
        
        resetLevelStats();
    }

    public static final void showGameOver()
    {
        gameLost = true;
        
        cancelSelection();
        
        disableUpdates();
        
        statusText = getString(215);
        
        showNotice(0);
    }

    public static final void showLevelComplete()
    {
        // rewardCount is added before isRoundOver runs, because its step 0 and 1 test compares the
        // score with itemCount.
        itemCount += rewardCount;
        
        exitReached = true;
        
        gameWon = true;
        
        cancelSelection();
        
        disableUpdates();
        
        if (isRoundOver())
            statusText = getString(215);
        
        else
            statusText = getString(214);
        
        showNotice(0);
    }

    private static final void startLevel()
    {
        // This snapshots the final-level flag, and hasUnlockedFinalLevel reports whether
        // checkProgress has set it since.
        finalLevelWasUnlocked = levelUnlocked[17 + difficulty * 18];
        
        resetLevelState();
        
        renderMapBuffer();
        
        sortDrawOrder();
        
        // isRoundOver ends the round once livesLeft is 0 or below, and getWorldBonus pays per
        // remaining point.
        livesLeft = difficulty == 0 ? 3 : 2;
        
        locateTile(2);
        
        cursorX = baseX;
        cursorY = baseY;
        
        // The update is forced because resetLevelState zeroed turnMomentum, which would otherwise skip
        // it.
        updateCamera(true);
    }

    private static final int readEntries(int pos)
    {
        // The first byte is the entry count, followed by id, x and y for each entry. A count of 0
        // or a negative byte spawns nothing. Coordinates scale as (b*4)*24/17 - 12 before toWorld,
        // so b=17 gives 68*24/17 - 12 = 84.
        for (byte left = dataBuffer[pos++]; left > 0; left--)
            spawnSprite(dataBuffer[pos++], toWorld(((dataBuffer[pos++]) << 2) * 24 / 17 - 12), toWorld(((dataBuffer[pos++]) << 2) * 24 / 17 - 12));
        
        return pos;
    }

    private static final void spawnSprite(byte id, int x, int y)
    {
        switch (id)
        {
            case 42:
                createStatic(13, toWorld(12), toWorld(12), x, y);
                return;

            case 43:
                createStatic(70, toWorld(24), toWorld(24), x, y);
                return;

            case 44:
                createStatic(22, toWorld(16), toWorld(16), x, y);
                return;

            case 51:
            case 52:
            case 53:
            case 54:
                createStatic(24 + (id - 51), toWorld(8), toWorld(8), x, y);
                return;

            case 55:
                createStatic(29, toWorld(8), toWorld(8), x, y);
                return;

            case 56:
                createStatic(23, toWorld(10), toWorld(10), x, y);
                return;

            case 57:
                createStatic(28, toWorld(21), toWorld(21), x, y);
                return;

            case 59:
                createStatic(31, toWorld(13), toWorld(39), x, y);
                return;

            case 60:
            case 61:
            case 62:
            case 63:
                createStatic(32 + (id - 60), toWorld(10), toWorld(10), x, y);
                return;

            case 64:
            case 65:
                createStatic(36 + (id - 64), toWorld(25), toWorld(12), x, y);
                return;

            case 66:
            case 67:
                createStatic(38 + (id - 66), toWorld(12), toWorld(25), x, y);
                return;

            case 69:
                altTarget = createStatic(16, toWorld(16), toWorld(16), x, y);
                bossHealth = 5;
                return;

            case 70:
                createStatic(18, toWorld(12), toWorld(12), x, y);
                return;

            case 71:
                createStatic(17, toWorld(12), toWorld(12), x, y);
                return;

            case 72:
                createStatic(20, toWorld(12), toWorld(12), x, y);
                return;

            case 73:
                createStatic(19, toWorld(12), toWorld(12), x, y);
                return;

            case 74:
                createStatic(21, toWorld(6), toWorld(6), x, y);
                return;
                
            case 75:
                // also marks the tile below, through the second switch
                createStatic(45, toWorld(12), toWorld(24), x, y);
                break;

            case 77:
                createStatic(46, toWorld(72), toWorld(72), x, y);
                return;

            case 78:
                createStatic(11, toWorld(12), toWorld(24), x, y);
                return;

            case 79:
                createStatic(12, toWorld(24), toWorld(12), x, y);
                return;

            default:
                break;
        }

        // Ids not matched by the first switch arrive here, and so does 75. Ids 45 to 49 only
        // create a static; every other id only marks a tile.
        switch (id)
        {
            case 45:
                createStatic(40, toWorld(83), toWorld(31), x, y);
                return;

            case 46:
                createStatic(41, toWorld(27), toWorld(95), x, y);
                return;

            case 47:
                createStatic(42, toWorld(86), toWorld(30), x, y);
                return;

            case 48:
                createStatic(43, toWorld(28), toWorld(90), x, y);
                return;

            case 49:
                createStatic(44, toWorld(82), toWorld(28), x, y);
                return;

            default:
                // round the fixed-point position to the nearest tile
                setObject(x / 69632 + (x % 69632 > 34816 ? 1 : 0), y / 69632 + (y % 69632 > 34816 ? 1 : 0), id);
                return;
        }
    }

    private static final int loadTileMap(int pos)
    {
        for (int row = 0; row < mapHeight; row++)
        {
            for (int col = 0; col < mapWidth;)
            {
                setTile(col++, row, dataBuffer[pos++]);
            }

        }

        return pos;
    }

    public static final int getNextLevel()
    {
        // Difficulty 0 uses entries 0 to 17 of levelUnlocked and any other value 18 to 35. Returns 18 when all
        // are set.
        if (difficulty == 0)
        {
            for (int i = 0; i < 18; i++)
            {
                if (!levelUnlocked[i])
                    return i;
            }

        } else
        {
            for (int i = 0; i < 18; i++)
            {
                if (!levelUnlocked[i + 18])
                    return i;
            }

        }
        
        return 18;
    }

    public static int findNextLevel()
    {
        return getNextLevel();
    }

    public static final String formatLevelName(int level)
    {
        setText(getString(236));
        replacePlaceholders(textBuffer, 0, String.valueOf(level + 1));
        return textBuffer.toString();
    }

    public static String formatLevelLabel(int level)
    {
        return formatLevelName(level);
    }

    public static void findCurrentLevel()
    {
        currentStage = 0;
        // Stops at the first locked level, leaving currentStage at the last unlocked one before
        // it, or 0 if level 0 is locked.
        for (int i = 0; i < 18; i++)
        {
            if (!levelUnlocked[i + difficulty * 18])
                return;

            currentStage = i;
        }

    }

    public static String getLevelInfo()
    {
        setText(getString(209));
        replacePlaceholders(textBuffer, 0, String.valueOf(getHighScore(currentStage)));
        if (perfectLevels[currentStage + difficulty * 18])
            replacePlaceholders(textBuffer, 1, getString(210));
        else
            replacePlaceholders(textBuffer, 1, "");
        return textBuffer.toString();
    }

    public static final void setStatusText(int message)
    {
        setText(getString(88 + message));
        replacePlaceholders(textBuffer, 0, String.valueOf(computeScore()));
        statusText = textBuffer.toString();
    }

    public static boolean canAdvance()
    {
        return exitReached && !isRoundOver();
    }

    public static final boolean isRoundOver()
    {
        // The round is over when showGameOver forced it, or when livesLeft is at 0 or below with
        // no rally and no selected unit.
        if (gameLost || (livesLeft <= 0 && !allowRally && selectedUnit == -1))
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

    public static final void setGameState(int newStep)
    {
        tutorialStep = newStep;

        if (tutorialStep == 2)
        {
            // This snapshots the score at step 2, and buildStatsText reports computeScore minus
            // this snapshot.
            activeUnits2 = computeScore();
        }
    }

    public static final int computeScore()
    {
        return getFrameCell(8, getLevelIndex(), difficulty == 0 ? 0 : 1);
    }

    public static final void resetShotStats()
    {
        shotCount = 0;
        shotHits = 0;
        maxCombo = 0;
    }

    public static String getStatsText()
    {
        return buildStatsText();
    }

    public static final String buildStatsText()
    {
        int percent = 0;
        // Guards against a zero divisor; with no rounds the percentage is 0.
        if (shotCount > 0)
            percent = (shotHits * 100) / shotCount;

        setText(getString(211));
        replacePlaceholders(textBuffer, 28, getString(217));

        int mode = getLevelIndex();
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
            replacePlaceholders(textBuffer, 23, getString(percent < 100 ? 222 : 223));
            replacePlaceholders(textBuffer, 24, getString(224));
            replacePlaceholders(textBuffer, 25, getString(225));
        }
        if (deathCount == 0)
            replacePlaceholders(textBuffer, 27, getString(210));
        else
            replacePlaceholders(textBuffer, 27, "");
        
        replacePlaceholders(textBuffer, 12, String.valueOf(previousScore));
        
        replacePlaceholders(textBuffer, 0, String.valueOf(itemCount));
        // Placeholders 1 and 2 both receive the base score, and 4 and 5 both receive the accuracy
        // pendingWaypoint.
        replacePlaceholders(textBuffer, 1, String.valueOf(getBaseScore()));
        replacePlaceholders(textBuffer, 2, String.valueOf(getBaseScore()));
        replacePlaceholders(textBuffer, 3, String.valueOf(percent));

        replacePlaceholders(textBuffer, 4, String.valueOf(getAccuracyBonus()));
        replacePlaceholders(textBuffer, 5, String.valueOf(getAccuracyBonus()));
        replacePlaceholders(textBuffer, 6, String.valueOf(maxCombo));
        replacePlaceholders(textBuffer, 7, String.valueOf(getShotBonus()));
        replacePlaceholders(textBuffer, 8, String.valueOf(-activeUnits2 + computeScore()));
        replacePlaceholders(textBuffer, 9, String.valueOf(getLosePenalty()));
        replacePlaceholders(textBuffer, 10, String.valueOf(livesLeft));
        replacePlaceholders(textBuffer, 11, String.valueOf(getWorldBonus()));
        replacePlaceholders(textBuffer, 26, String.valueOf(score));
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
        if (shotCount == 0)
            return 0;

        int percent = (shotHits * 100) / shotCount;
        
        // This is the percentage of shotHits over shotCount. 100% or more pays a flat 3000; below
        // that it pays 25 per point above 40, so 80% gives 1000 and 99% gives 1475.
        return (percent >= 100 ? 3000 : max(percent - 40, 0) * 25);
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
        // Pays 10000 per livesLeft point on difficulty 1 and 5000 otherwise, so livesLeft 3 on
        // difficulty 0 gives 15000.
        return livesLeft * (difficulty != 1 ? 5000 : 10000);
    }

    public static final void initProgress()
    {
        if (levelUnlocked == null)
        {
            // Allocated once with 36 entries, indexed by level plus difficulty*18 for two
            // difficulties of 18 levels.
            levelUnlocked = new boolean[36];
            perfectLevels = new boolean[36];
        }
        for (int i = 0; i < 18; i++)
        {
            levelUnlocked[i] = false;
            levelUnlocked[i + 18] = false;
            perfectLevels[i] = false;
            perfectLevels[i + 18] = false;
        }

        // Only the first level of difficulty 0 starts unlocked; index 18 stays locked.
        levelUnlocked[0] = true;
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
        frameTick++;
        
        backLayer.update();
        activeCursor.update();

        // Until the exit is reached, a pending item makes the tick only re-sort draw order and skip
        // the rest of the update; both layers have already advanced.
        if (!exitReached && checkPendingScreens())
        {
            sortDrawOrder();
            
            return;
        }
        
        // An attack on the selected unit waits until no buildings are active.
        if (selectedUnit != -1 && !allowRally && (gameLost || exitReached) && activeBuildings == 0)
        {
            destroyPlayer();
        }
        
        // After game over, action 64 is queued only once activeBuildings is 0.
        if (gameLost && activeBuildings == 0)
        {
            setPendingAction(64);
        }
        
        ScriptPlayer.update();
        
        updateObjects();
        
        updateGame();
        
        updateTurn();
        
        Effects.tick(getPosA());
        
        updateCamera();
        
        // This is read after all updates, so lastTurnTime matches this tick's position.
        lastTurnTime = activeCursor.position;
    }
    
    public static boolean isBossPhase()
    {
        return getLevelIndex() == 16;
    }

    public static boolean isBonusPhase()
    {
        return getLevelIndex() == 17;
    }

    public static boolean isExitReached()
    {
        return exitReached;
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
        return levelUnlocked[currentStage + difficulty * 18];
    }

    public static boolean hasUnlockedFinalLevel()
    {
        return finalLevelWasUnlocked != levelUnlocked[17 + difficulty * 18];
    }

    public static void checkProgress()
    {
        finished2 = false;
        completionPending = false;
        if (!isInitialized)
            finishLevel();
        if (canAdvance())
        {
            // Modes below 16 unlock the next level index, so mode 15 unlocks 16.
            if (getLevelIndex() < 16)
                levelUnlocked[(getLevelIndex() + 1) + difficulty * 18] = true;
            else
            if (!gameCompleted)
                markCompleted();
            // A level is marked only when it was cleared with deathCount at 0.
            if (deathCount == 0)
                perfectLevels[getLevelIndex() + difficulty * 18] = true;
            // Level 17 of this difficulty unlocks once levels 0 to 16 are all marked; any gap
            // returns early.
            for (int i = 0; i <= 16; i++)
                if (!perfectLevels[i + difficulty * 18])
                    return;

            levelUnlocked[17 + difficulty * 18] = true;
        }
    }

    // writes four bytes per level followed by one flag byte; returns the next write position
    public static final int saveProgress(byte data[], int pos)
    {
        // 18*4 + 1 = 73 bytes in total, so data needs room from pos to pos+72. Each level writes
        // difficulty 0 flag, difficulty 1 flag, difficulty 0 mark, difficulty 1 mark.
        for (int i = 0; i < 18; i++)
        {
            data[pos++] = (byte)(levelUnlocked[i] ? 1 : 0);
            data[pos++] = (byte)(levelUnlocked[i + 18] ? 1 : 0);
            data[pos++] = (byte)(perfectLevels[i] ? 1 : 0);
            data[pos++] = (byte)(perfectLevels[i + 18] ? 1 : 0);
        }

        data[pos++] = (byte)(finished2 ? 1 : 0);
        return pos;
    }

}

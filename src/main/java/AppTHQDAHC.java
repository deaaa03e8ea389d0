import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQDAHC extends MIDlet implements PlayerListener, Runnable {
    public static boolean cheatsEnabled;
    public static int frameDelay = 100;
    public static GameCanvas pendingCanvas;
    public static Display display;
    public static AppTHQDAHC midlet;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    // Clip stack: base width and height, then six ints for each pushed region
    private static int[] glyphWidths = new int[72];
    private static int tempCounter;
    public static final int[] clipOffsets = new int[10];
    /**
     * Sound data per slot. Slots sharing data hold the same reference, which playTrack compares.
     */
    public static final Object[] players = new Object[10];
    public static final int[] groupParents = new int[10];
    /**
     * Sound to start when sound resumes; -1 when none.
     */
    public static int currentSound2 = -1;
    /**
     * Per-slot sound flags: bit 0 looping, bit 1 deferred.
     */
    private static final byte[] scratch = new byte[10];
    private static boolean ready = true;
    private static boolean musicEnabled = true;
    private static int currentSound = -1;
    private static Object currentPlayer;
    private static boolean dirty3;
    /**
     * True while sound is suspended; playTrack then starts nothing.
     */
    private static boolean ready2;
    /**
     * Volume level; 0 means muted.
     */
    private static int scrollStep = 1;
    /**
     * Last nonzero volume level, restored when music is turned back on.
     */
    private static int savedVolumeLevel = 1;
    private static int soundLevelLow = 1;
    private static int soundLevelMedium = 2;
    private static int soundLevelHigh = 3;
    public static final String[] texts = new String[239];
    private static final int[] textOffsets = new int[239];
    private static String currentLanguage;
    public static final int[] sineTable = new int[91];
    public static int[] counters;
    public static final byte[] resourceBuffer;
    public static DataInputStream audioStream;
    public static int frameCounter;
    public static int audioIndex;
    public static int index;
    public static int[] resourceSizes;
    private static boolean resourcesOpened;
    private static boolean resourcesLoaded;
    private static boolean imagesLoaded;
    private static boolean fontsLoaded;
    private static long loadStartTime;
    private static boolean loadFailed;
    private static boolean lowMemory;
    private static byte[][] resourceData;
    private static byte[][] imageData;
    private static byte[][] paletteData;
    private static Image[] images;
    private static byte[] fileBuffer;
    private static int fileBufferLength;
    private static boolean fileBufferValid;
    private static byte[] mapData;
    private static int mapWidth;
    private static int mapHeight;
    private static boolean mapLoaded;
    private static byte[][] spriteFrames;
    private static short[][] spriteFrameOffsets;
    private static byte[][] spriteAnims;
    private static short[][] spriteAnimOffsets;
    private static byte[][] fontData;
    private static byte[][] fontWidths;
    private static short[][] fontOffsets;
    private static Font[] systemFonts;
    public static String statusText;
    public static int currentFont;
    private static int lastFont;
    private static long frameStartTime;
    private static long lastFrameTime;
    private static long elapsedTime;
    private static long pauseTime;
    private static long sleepTime;
    private static long totalTime;
    private static int frameCount;
    private static int fps;
    public static int[][] keyMaps;
    public static int[] keyCodes;
    public static int[] bufferOffsets;
    private static int messageId;
    private static String messageText;
    private static int titleId;
    private static String titleText;
    private static int textWidth;
    private static int textX;
    private static int textY;
    private static int textLineCount;
    private static final Entry[] entries;
    private static short[] lineBreaks;
    private static char lastChar;
    private static int lineCount;
    public static int cursorX;
    public static int cursorY;
    public static int cursorIndex;
    private static Thread[] threads;
    private static Image[] spriteImages;
    private static int animFrame2;
    private static int animTick;
    private static long lastTick;
    public static int tickCount;
    public static volatile int state;
    private static boolean running;
    private static byte[][] slotData;
    private static int[] slotValues;
    private static final Node rootNode;
    private static int nodeCount;
    private static int selectedNode;
    private static int[] menuStack;
    private static int[] keyBuffer;
    private static int keyBufferHead;
    private static int keyBufferTail;
    private static int repeatDelay;
    private static int repeatTimer;
    private static boolean keyHeld;
    private static boolean keyRepeat;
    private static boolean keyReleased;
    private static Entry activeEntry;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerDown;
    private static boolean pointerDragged;
    private static boolean pointerReleased;
    private static boolean pointerEnabled;
    private static int lastKey;
    private static int[] slotTimes;
    public static boolean suspended;
    public static byte gameMode;
    public static boolean modeChanged;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollX;
    public static int scrollY;
    public static int targetX;
    public static int targetY;
    public static final int unitScale;
    public static final int unitScale2;
    public static final int unitScale4;
    public static final int unitScale8;
    public static final int unitScale12;
    public static final int unitScale16;
    public static final int[] ratioTable;
    public static final int[] upperLimits;
    public static final int[] lowerLimits;
    public static final int tileSize;
    private static int mapColumns;
    public static int mapRows;
    private static int mapStride;
    public static int mapSize;
    public static byte[] tileTypes;
    public static int[] tileX;
    public static int[] tileY;
    public static int[] tileWidth;
    public static int[] tileHeight;
    public static int[] tileFlags;
    public static int[] tileLinks;
    private static int[] tempX;
    private static int[] tempY;
    public static int[] objectIds;
    public static byte[] objectTypes;
    public static int objectCount;
    public static int[] objectX;
    public static byte[] objectStates;
    public static int[] objectY;
    public static byte[] objectDirs;
    public static byte[] objectFrames;
    public static byte[] objectTimers;
    public static int[] objectSpeeds;
    public static byte[] objectLayers;
    public static int[] objectVX;
    public static int[] objectVY;
    public static int[] objectTargetX;
    public static int[] objectTargetY;
    public static int[] objectHealth;
    public static byte[] objectKinds;
    public static byte[] objectGroups;
    public static int[] pathX;
    public static int[] pathY;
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
    public static String[] labels;
    public static int score;
    public static int highScore;
    public static int lives;
    public static int level;
    public static int timeLeft;
    public static int bonus;
    public static int combo;
    public static boolean levelComplete;
    public static boolean gameOver;
    public static final int groundY;
    public static int selectedItem;
    public static Image backBuffer;
    public static Graphics backGraphics;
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
    private static byte[] visibilityMap;
    private static byte[] occupancyMap;
    public static int gridColumns;
    public static int gridRows;
    public static boolean gridChanged;
    private static String hintText;
    private static boolean hintVisible;
    private static boolean hintPending;
    private static int[] hintX;
    private static int[] hintY;
    private static int hintIndex;
    private static int hintCount;
    public static int messageX;
    public static int messageY;
    public static StringBuffer textBuffer;
    public static int formatWidth;
    public static int formatHeight;
    public static int[] formatArgs;
    public static boolean formatReady;
    public static final int iconSize;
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
    private static final int marginSize;
    public static byte transition;
    public static int transitionTimer;
    public static final int transitionLength;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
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
    public static Node mainNode;
    public static Node overlayNode;
    public static int nodeDepth;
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
    public static int frameBudget2;
    private static int frameBudget;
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
        resourceBuffer = new byte[47864];
        loadFailed = false;
        resourceData = new byte[83][];
        fontData = new byte[6][];
        systemFonts = new Font[6];
        currentFont = -1;
        lastFont = -1;
        bufferOffsets = new int[47864];
        entries = new Entry[5];
        lineBreaks = new short[20];
        threads = new Thread[4];
        state = 0;
        slotData = new byte[60][8];
        slotValues = new int[60];
        rootNode = new Node(null);
        nodeCount = 0;
        selectedNode = -1;
        menuStack = new int[6];
        keyBuffer = new int[16];
        repeatDelay = Integer.MAX_VALUE;
        pointerEnabled = false;
        lastKey = -128;
        slotTimes = new int[60];
        int baseScale = scaleValue(24);
        int i = 0;
        // These constants carry a 12-bit fraction (8192 is 2 << 12, 12288 is 3 << 12), so
        // unitScale is baseScale × 66 / 1000 and the lines below scale it by 2, 4, 8, 12 and 16.
        unitScale = divFixed(mulFixed(baseScale, 66 << 12), 1000 << 12);
        unitScale2 = mulFixed(unitScale, 8192);
        unitScale4 = mulFixed(unitScale, 16384);
        unitScale8 = mulFixed(unitScale, 8 << 12);
        unitScale12 = mulFixed(unitScale, 12 << 12);
        unitScale16 = mulFixed(unitScale, 16 << 12);
        // Entries 0 to 4 are zero; the rest scale unitScale by 3/4, 1 or 5/3 (20480 is 5 << 12).
        ratioTable = new int[]{0, 0, 0, 0, 0, divFixed(mulFixed(unitScale, 12288), 16384), divFixed(mulFixed(unitScale, 12288), 16384), divFixed(mulFixed(unitScale, 12288), 12288),
                divFixed(mulFixed(unitScale, 12288), 16384), divFixed(mulFixed(unitScale, 20480), 12288), divFixed(mulFixed(unitScale, 12288), 12288)};
        upperLimits = new int[]{3300, 2700};
        lowerLimits = new int[]{2400, 2000};
        tileSize = scaleValue(24);
        gameOver = false;
        groundY = scaleValue(228);
        selectedItem = -1;
        backBuffer = null;
        backGraphics = null;
        visibilityMap = new byte[361];
        occupancyMap = new byte[361];
        textBuffer = new StringBuffer(100);
        iconSize = scaleValue(48);
        marginSize = scaleValue(16);
        transitionLength = scaleValue(max(720, 912));
        mainNode = new Node(currentNode());
        overlayNode = new Node(currentNode());
        nodeDepth = 0;
        exitRequested = false;
    }

    /**
     * Unknown names are ignored here and yield 0 from the two dispatchers below.
     */
    public static void dispatchVoidCommand(String method) {
        if (method.equals("dahcla")) {
            resetLanguage();
            return;
        }
        if (method.equals("dahcgd")) {
            resetPackedData();
        }
    }

    public static int dispatchReadA(String method, byte[] data, int offset) {
        if (method.equals("dahcla")) {
            return readLanguage(data, offset);
        }
        if (method.equals("dahcgd")) {
            return readPackedB(data, offset);
        }
        return 0;
    }

    public static int dispatchReadB(String method, byte[] data, int offset) {
        if (method.equals("dahcla")) {
            return writeLanguage(data, offset);
        }
        if (method.equals("dahcgd")) {
            return readPackedA(data, offset);
        }
        return 0;
    }

    public static void initSystem() {
        buildState();
        ensureWobble();
    }

    public static void initGame() {
        loadGameLink();
        readCheatFlag();
        initProgress();
        clearHighScores();
        allocWobble();
        enterStage1();
        Effects.init();
        initColorPalette();
        initRandomBuffer();
        frameBudget2 = 0;
    }

    public static final void readCheatFlag() {
        String enableCheats;
        // An absent property leaves cheats off; the trimmed value must be exactly TRUE, case
        // included.
        cheatsEnabled = (enableCheats = ((MIDlet) midlet).getAppProperty("Enable-Cheats")) != null
                && ("TRUE".equals(enableCheats.trim()) || "TRUE".equals(enableCheats.trim()));
    }

    public static final void attachMidlet(AppTHQDAHC gameMidlet) {
        midlet = gameMidlet;
        // Must run before readCheatFlag and the sound loaders, which dereference midlet.
        display = Display.getDisplay(gameMidlet);
        pendingCanvas = new GameCanvas();
    }

    public static final long currentClipRect() {
        int depth;
        if ((depth = tempCounter) < 6) {
            return packRect(0, 0, 240, 304);
        }
        // With only the base pair on the stack the full 240 by 304 screen is returned. Otherwise
        // the top frame's translation and size are packed, and that translation includes any dx
        // and dy given to applyClipRectOffset.
        return packRect(glyphWidths[depth - 6], glyphWidths[depth - 5], glyphWidths[depth - 2], glyphWidths[depth - 1]);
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
        tempCounter -= 2;
        int oy = glyphWidths[--tempCounter];
        int ox = glyphWidths[--tempCounter];
        int dy = glyphWidths[--tempCounter];
        int dx = glyphWidths[--tempCounter];
        int h = screenHeight = glyphWidths[tempCounter - 1];
        int w = screenWidth = glyphWidths[tempCounter - 2];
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

    public static final int drawStringAligned(int fontId, String text, int align) {
        if (text == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        // Bits follow the MIDP Graphics anchors: RIGHT (8) wins over HCENTER (1), and BOTTOM
        // (0x20) over VCENTER (2) over BASELINE (0x40). For BASELINE the baseline is placed one
        // font height below the top edge.
        if ((align & 8) != 0) {
            x = 0 + screenWidth;
        } else if ((align & 1) != 0) {
            x = 0 + (screenWidth >> 1);
        }
        if ((align & 0x20) != 0) {
            y = 0 + screenHeight;
        } else if ((align & 2) != 0) {
            y = 0 + (screenHeight >> 1);
        } else if ((align & 0x40) != 0) {
            y = 0 + getFontHeight(fontId);
        }
        return drawText(fontId, text, x, y, align);
    }

    public static final long packRect(int x, int y, int w, int h) {
        // x fills bits 48..63, y 32..47, w 16..31, h 0..15. Keep y, w and h in 0..0x7fff: w << 16
        // | h is an int widened with sign, and y is sign-extended, so a negative value overwrites
        // the fields above it. packRect(0, 0, 240, 304) is 0xF00130.
        return (long) x << 48 | (long) y << 32 | w << 16 | h;
    }

    public static final int unpackRectY(long rect) {
        // Returns bits 16..31, the field packRect fills with w.
        return (int) (rect >> 16) & 0xffff;
    }

    public static final int unpackRectX(long rect) {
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

    public static void endFrame2() {
        graphics = null;
    }

    private static final void pushClipState(int dx, int dy, int clipW, int clipH, int ox, int oy) {
        // Frame layout is dx, dy, ox, oy, width, height. popClipState and currentClipRect depend
        // on this order. With 72 slots the base pair plus eleven nested pushes fit; a twelfth
        // overflows the array.
        glyphWidths[tempCounter++] = dx;
        glyphWidths[tempCounter++] = dy;
        glyphWidths[tempCounter++] = ox;
        glyphWidths[tempCounter++] = oy;
        glyphWidths[tempCounter++] = clipW;
        screenWidth = clipW;
        glyphWidths[tempCounter++] = clipH;
        screenHeight = clipH;
        graphics.translate(dx, dy);
        clipRect(graphics, 0, 0, clipW, clipH);
        originX += ox;
        originY += oy;
    }

    private static final void resetTransformStack() {
        tempCounter = 0;
        originX = 0;
        originY = 0;
        // The stack always starts with the 240 by 304 base pair at indices 0 and 1, which
        // popClipState reads back when the last region is popped.
        glyphWidths[tempCounter++] = 240;
        screenWidth = 240;
        glyphWidths[tempCounter++] = 304;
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

    public static final void setMusicState(int state) {
        setSoundEnabled(state != 0);
        // Enabling can set the level to 1 first, so the requested level is applied after it; 0
        // both disables and zeroes the level.
        setVolumeLevel(state);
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
        currentSound2 = -1;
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
            if (currentSound != -1 && players[soundId] == players[currentSound] && isCurrentSound(currentSound) && isLooping(currentSound)) {
                currentSound = soundId;
                return;
            }
        }
        clearPendingSound();
        // While sound is suspended nothing starts; only a deferred sound is remembered, for
        // restoreSoundState to start.
        if (ready2) {
            if (isDeferred(soundId)) {
                currentSound2 = soundId;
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
        return scrollStep;
    }

    public static final void setVolumeLevel(int level) {
        if (scrollStep == level) {
            return;
        }
        scrollStep = level;
    }

    public static final boolean isLooping(int slot) {
        if ((scratch[slot] & 1) == 1) {
            return true;
        }
        return false;
    }

    public static final boolean isDeferred(int slot) {
        if ((scratch[slot] & 2) != 0) {
            return true;
        }
        return false;
    }

    public static final void setSoundEnabled(boolean enabled) {
        if (enabled != ready) {
            if (enabled && currentSoundVolume() == 0) {
                scrollStep = 1;
            }
            ready = enabled;
            refreshSound();
        }
    }

    public static final void setMusicEnabledFlag(boolean enabled) {
        if (enabled != isVolumeOn()) {
            ready = enabled;
            musicEnabled = enabled;
            if (enabled) {
                scrollStep = savedVolumeLevel;
            } else {
                // A nonzero level is kept so that turning music back on restores it.
                if (scrollStep != 0) {
                    savedVolumeLevel = scrollStep;
                }
                scrollStep = 0;
            }
            refreshSound();
        }
    }

    public static final boolean isSoundOn() {
        if (isVolumeOn() && ready) {
            return true;
        }
        return false;
    }

    public static final boolean isVolumeOn() {
        if (scrollStep > 0) {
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
            // Without an /audio resource this returns before dirty3 is set, so restoreSoundState
            // later skips reloading.
            if ((resourceAsStream = ((Object) midlet).getClass().getResourceAsStream("/audio")) == null) {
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
                    scratch[slot] = (byte) (flags | (deferred ? 2 : 0));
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
                        players[slot] = players[parent];
                    }
                    groupParents[slot] = parent;
                }
            }
            stream.close();
        } catch (Exception e) {}
        // Reached even when reading stopped part way, for example with a count above 10 or a
        // truncated stream; slots read so far are kept.
        dirty3 = true;
    }

    public static final int countLoadedSounds() {
        // Starts at 1 for the final step of loadNextSound, which also increments counters[1]; each
        // needed slot still without data adds one. With three such slots the result is 4: three
        // loads plus the finish.
        int n = 1;
        for (int slot = 0; slot < 10; slot++) {
            if (isSoundReady(slot)) {
                for (int j = slot + 1; j < 10; j++) {
                    if (groupParents[j] == slot && players[j] != null) {
                        players[slot] = players[j];
                        break;
                    }
                }
                if (players[slot] == null) {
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
        if (audioStream == null) {
            audioStream = new DataInputStream(((Object) midlet).getClass().getResourceAsStream("/audio"));
            index = 0;
            audioIndex = 0;
        }
    }

    public static final boolean loadNextSound() {
        if (audioIndex < 10) {
            try {
                // At most one slot is loaded per call so loading can be spread over several calls.
                // The stream only moves forward, so clipOffsets must grow with the slot index;
                // index holds the current stream position.
                if (isSoundReady(audioIndex) && players[audioIndex] == null) {
                    audioStream.skipBytes(clipOffsets[audioIndex] - index);
                    int length = audioStream.readUnsignedShort();
                    players[audioIndex] = readBlock(audioStream, length);
                    index = clipOffsets[audioIndex] + 2 + length;
                    counters[1]++;
                }
                audioIndex++;
            } catch (Exception e) {}
        }
        // After the last slot, owning slots whose flags miss frameCounter are dropped, and wanted
        // sharing slots are pointed at their parent's data.
        if (audioIndex == 10) {
            closeAudioStream();
            for (int slot = 9; slot >= 0; slot--) {
                if ((getSlotFlags(7, slot, 0) & frameCounter) == 0) {
                    if (groupParents[slot] == -1) {
                        clearSoundSlot(slot);
                    }
                } else if (groupParents[slot] >= 0) {
                    players[slot] = players[groupParents[slot]];
                }
            }
            counters[1]++;
            return true;
        }
        return false;
    }

    public static final Object getSoundData(int slot) {
        return players[slot];
    }

    public static final void clearSoundSlot(int slot) {
        players[slot] = null;
    }

    public static final void saveSoundState() {
        // With nothing loaded and nothing playing only the suspended flag needs setting.
        if (!dirty3 && currentSound == -1) {
            ready2 = true;
            return;
        }
        int sound = currentSound;
        Object player = currentPlayer;
        clearPendingSound();
        // The sound and player were read before clearPendingSound reset them; that sound becomes
        // the one resumed later.
        releasePlayer(sound, player);
        if (sound != -1) {
            currentSound2 = sound;
        }
        ready2 = true;
    }

    public static final void restoreSoundState() {
        if (!dirty3) {
            ready2 = false;
            return;
        }
        // Saving first releases any current player before the sounds are reloaded.
        if (!ready2) {
            saveSoundState();
        }
        loadSound();
        // ready2 must be cleared before playTrack, which would otherwise only remember the sound.
        ready2 = false;
        if (currentSound2 != -1) {
            playTrack(currentSound2);
        }
        currentSound2 = -1;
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
        // Only slots owning data can be ready. One is needed when its own flags, or those of any
        // slot sharing its data, have a bit in common with frameCounter.
        if (groupParents[slot] == -1) {
            if ((getSlotFlags(7, slot, 0) & frameCounter) != 0) {
                return true;
            }
            for (int j = slot + 1; j < 10; j++) {
                if (groupParents[j] == slot && (getSlotFlags(7, j, 0) & frameCounter) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void closeAudioStream() {
        if (audioStream != null) {
            try {
                audioStream.close();
            } catch (Exception e) {}
            audioStream = null;
        }
    }

    private static final boolean isCurrentSound(int slot) {
        if (currentSound == slot && currentPlayer != null) {
            // A deferred sound counts as current even without a ready player.
            if (isDeferred(slot)) {
                return true;
            }
            if (isPlayerReady(currentPlayer)) {
                return true;
            }
        }
        return false;
    }
}

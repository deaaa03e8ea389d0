import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQDAHC extends MIDlet implements PlayerListener, Runnable {
    // time budget in milliseconds for background loading per call
    public static int frameDelay = 100;
    public static AppTHQDAHC midlet;
    public static final Object lock = new Object();

    public static Graphics screenGraphics;
    public static int screenHeight;

    // offsets of the sound clips in the "/audio" resource
    public static final int[] clipOffsets = new int[10];
    public static final Object[] players = new Object[10];

    // index of the clip whose data a sound shares, or -1
    public static final int[] groupParents = new int[10];

    // sound waiting to be loaded, or -1
    public static int lastPlaySound = -1;

    private static boolean ready = true;

    private static boolean musicEnabled = true;

    private static Object playerInstance;

    // result codes of the string check
    private static int codeOverflow = 1;
    private static int codeInvalid = 2;
    private static int codeMissing = 3;

    // string table
    public static final String[] labels = new String[239];
    // offsets of the strings in the string resource
    private static final int[] cooldowns = new int[239];
    private static String checkReport;

    // 1/4 of the sin table (90 degrees) for rotation
    public static final int[] sineTable = new int[91];

    public static int[] counters;

    public static final byte[] audioData;

    // stream over the string resource
    public static DataInputStream audioStream;

    public static int flags;

    // index to the string table (current pointer)
    public static int scoreX;

    // current read offset in the string stream
    public static int index;

    public static int[] channelRates;

    private static boolean paused2;

    private static boolean dirty4;

    private static boolean active2;

    private static boolean paused3;

    private static long cachedRange;

    private static boolean initialized;
    private static boolean dirty;
    private static byte[][] frameData;
    private static byte[] mapData;
    private static byte[] pixels;
    private static byte[][] tileRows;
    private static byte[][] glyphMapB;
    private static short[][] glyphRangesB;
    private static byte[][] animFrames;
    private static short[][] fontExtraRanges;

    public static String currentText;

    public static int animFrame4;

    private static long frameStartNanos;

    private static long lastFrameMillis;

    private static long elapsedMillis;

    private static long timeD;

    public static int[] levelScores;

    private static int bitPos;
    private static Thread[] threads;
    private static Image[] spriteImages;
    public static int counter;

    public static volatile int state;
    private static int[] cacheA;
    public static int cursorRow;

    public static int levelIndex;

    public static int mapHeight;

    public static int[] atanTable;
    public static int fadeStep;


    private static final boolean isChannelOn(int i) {
        if (!isVolumeOn()) {
            return false;
        }
        if (isLooping(i)) {
            // Looping channels follow ready and the others follow musicEnabled. Both need the
            // volume on.
            return ready;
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
    public static void releasePlayer(int i, Object p) {
        if (i != -1) {
            int parent = groupParents[i];
            if (parent == -1) {
                parent = i;
            }
            clearSoundSlot(parent);
            for (int idx = parent + 1; idx < 10; idx++) {
                if (groupParents[idx] == parent) {
                    clearSoundSlot(idx);
                }
            }
        }
        if (p != null) {
            try {
                ((Player) p).close();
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

        if (lastPlaySound == -1) {
            return;
        }

        DataInputStream stream = null;

        try {

            InputStream st;
            if ((st = midlet.getClass().getResourceAsStream("/audio")) == null) {
                return;
            }

            stream = new DataInputStream(st);

            int lastIdx = groupParents[lastPlaySound];
            if (lastIdx == -1) {
                lastIdx = lastPlaySound;
            }

            // seek to the correct "sound" chunk
            stream.skipBytes(clipOffsets[lastIdx]);
            players[lastIdx] = readBlock(stream, stream.readUnsignedShort());

            for (int i = 9; i > lastIdx; i--) {
                if (groupParents[i] != lastIdx) {
                    continue;
                }
                if ((getEntryFlags(7, i, 0) & flags) == 0) {
                    continue;
                }
                players[i] = players[lastIdx];
            }

            if ((getEntryFlags(7, lastIdx, 0) & flags) != 0) {
            } else {
                clearSoundSlot(lastIdx);
            }
            stream.close();
        } catch (Exception ex) {
        }

        // A sound for which isDeferred is true stays pending.
        if (lastPlaySound == -1 || isDeferred(lastPlaySound)) {
        } else {
            lastPlaySound = -1;
        }
    }

    public static boolean isPlayerReady(Object player) {
        Player p = (Player) player;
        if (p.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    public final void playerUpdate(Player p, String s, Object e) {
        if ("deviceAvailable".equals(s)) {
            refreshSound();
        } else if ("deviceUnavailable".equals(s)) {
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
            byte[] midi = (byte[]) (byte[]) getSoundData(idx);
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
     * Header layout: 3 skipped bytes, a ushort count, then for each entry a ushort id, a ushort
     * size and size bytes. cooldowns[id] gets the offset of the size field. The smallest offset is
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
                cooldowns[id] = offset;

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
    public static final int countLoadedStrings() {
        // counts the strings still to be read and drops the ones not needed now
        int freedCount = 0;
        for (int idx = 0; idx < 239; idx++) {
            if ((getEntryFlags(5, idx, 0) & flags) != 0) {
                if (labels[idx] == null) {
                    if (cooldowns[idx] != 0) {
                        ++freedCount;
                    }
                }
            } else {
                labels[idx] = null;
            }
        }
        return freedCount;
    }

    public static final void openStringStream() {
        if (audioStream == null) {
            audioStream = new DataInputStream(midlet.getClass()
                            .getResourceAsStream("/" + getResourcePath()));
            index = 0;
            scoreX = -1;
            advanceIndex();
        }
    }

    public static final boolean readNextString() {

        boolean finished = false;
        while (scoreX < 239 && !finished) {
            try {
                // This only skips forward, so entries must appear in ascending id order. A
                // negative count skips nothing.
                audioStream.skipBytes(cooldowns[scoreX] - index);
                // 2 bytes of size
                int length = audioStream.readUnsignedShort();
                if (labels[scoreX] == null) {
                    // readUTF reads its own two-byte length from inside the counted size, so index
                    // lands at offset + 2 + length either way.
                    labels[scoreX] = audioStream.readUTF();
                    counters[1]++;
                    // One new string per call, so loading spreads over frames.
                    finished = true;
                } else {
                    audioStream.skipBytes(length);
                }
                index = cooldowns[scoreX] + 2 + length;
                // advance to the next string
                advanceIndex();
            } catch (Exception err) {
            }
        }

        // Nulling the stream lets the next openStringStream restart from offset 0.
        if (scoreX == 239) {
            try {
                audioStream.close();
            } catch (Exception ex) {
            }
            audioStream = null;
            return true;
        } else {
            return false;
        }
    }

    // checks every string listed in "/$check" against its size limits and keeps a report
    public static final void runStringCheck() {
        // A second call clears the report, so calls alternate between checking and hiding.
        if (checkReport != null) {
            checkReport = null;
            setRedraw(true);
            return;
        }
        int savedFlags = flags;
        // With all bits set, every string counts as needed, so the check sees the whole table.
        // Restoring the mask and reloading then drops the strings it does not need.
        flags = -1;
        countLoadedStrings();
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
        flags = savedFlags;
        countLoadedStrings();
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
                fillArea(g, 0, 0, width, height);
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
            fillArea(g, 0, 0, width, height >> 1);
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
        scoreX++;
        // Skips ids outside the current flags and ids with offset 0.
        while (scoreX < 239 && (((getEntryFlags(5, scoreX, 0) & flags) == 0) || (cooldowns[scoreX] == 0))) {
            scoreX++;
        }
    }

    /**
     * Returns 0 on a pass. codeOverflow (1) means a limit is exceeded. codeInvalid (2) means a
     * type-1 font lacks a glyph. codeMissing (3) means a wrapped line breaks after a
     * non-separator. i is the width limit and j the height limit.
     */
    private static final int checkRule(String text, int i, int j, int itemMask, int k, boolean divY,
                                       boolean singleLine) {
        int glyphWidth;
        if ((getFontType(k) == 1) && hasMissingGlyph(text, k)) {
            return codeInvalid;
        }
        if ((getFontType(itemMask) == 1) && hasMissingGlyph(text, itemMask)) {
            return codeInvalid;
        }
        int cellKind = getFontBaseline(k);
        int dropKind = cellKind;
        if (divY) {
            return matchesPattern(text, i, itemMask, k)
                    ? (measureLines(i, j, text, itemMask, k) > j ? codeOverflow
                    : 0) : codeMissing;
        }
        if (singleLine) {
            return matchesPattern(text, i, itemMask, k)
                    ? (cellKind > j ? codeOverflow
                    : 0) : codeMissing;
        }
        if (getFontType(k) == 1) {
            glyphWidth = getFontAdvance(k);
        } else {
            glyphWidth = dropKind;
        }
        cellKind = measureText(k, text);
        // In this case a zero limit disables its check.
        return ((cellKind > i) && (i > 0)) || ((glyphWidth > j) && (j > 0))
                ? codeOverflow
                : 0;
    }


    // checks that every line break falls after a separator character

    private static final boolean matchesPattern(String s, int i, int j, int k) {
        // The last line is exempt. If no character fits on a line, the check stops and passes.
        int lineStart = 0;
        int nextLineStart = -1;
        int lineLength = s.length();
        do {
            if (lineStart >= lineLength) {
                break;
            }
            nextLineStart = charWidthAt(nextLineStart, s, lineStart, j, k);
            int lineChars = fitChars(nextLineStart, i, s, lineStart);
            if (lineChars != 0) {
                lineStart += lineChars;
                if (lineStart >= lineLength) {
                    break;
                }
                char c = s.charAt(lineStart - 1);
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
            int size = prevEnd;
            // size is where the text after the previous escape starts, six characters past it.
            for (int len = s.length(); idx < len && idx >= 0; size = prevEnd + 6) {
                if (idx > 0) {
                    sb.append(s.substring(prevEnd >= 0 ? size : 0, idx));
                }
                String code = s.substring(idx + 2, idx + 6);
                sb.append(parseHexChar(code));
                prevEnd = idx;
                idx = s.indexOf("\\u", idx + 1);
            }
            if (prevEnd >= 0) {
                sb.append(s.substring(size));
            } else if (prevEnd == -2) {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    public static final String parseHexChar(String hex) {
        short val = Short.parseShort(hex.trim(), 16);
        return String.valueOf((char) val);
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
    public static final int cosScaled(int angle, int value) {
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
                int member = (sb.charAt(j) - 0x30);
                if ((member >= 0) && (member < 10)) {
                    num = num * 10 + member;
                    j++;
                } else {
                    if ((member == 77) && (num == ownerId)) {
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
        int tmp = 0;
        while (tmp < length - 1) {
            int eol = text.indexOf(delim, tmp);
            if (eol == -1) {
                eol = length;
            }
            if (index == 0) {
                return text.substring(tmp, eol);
            }
            index--;
            tmp = eol + 1;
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
     * Packs cosScaled(angle + 90, value) in the high int and -cosScaled(angle, value) in the low
     * int. angleFromPacked splits them the same way.
     */
    public static long packVector(int angle, int value) {
        long x = ((long) cosScaled(angle + 90, value)) << 32;
        // The mask stops a negative y from sign-extending over the x half.
        long y = (-cosScaled(angle, value)) & 0xffffffffL;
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
            base = 45 - atanLookup(ratioScaled(x - absY, x + absY));
        } else {
            base = 135 - atanLookup(ratioScaled(x + absY, absY - x));
        }
        if (y < 0) {
            base = 360 - base;
        }
        return base;
    }

    public static final boolean isAvailable(int id) {
        return updateState(id, null, true, false);
    }

    public static final int getFeatureMask() {
        return flags;
    }

    public static final void requestRefresh() {
        dirty = true;
    }

    public static final int loadResource(String name) {
        int bytes = 0;
        try {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(name));
            // This is a single read. It may return fewer bytes than the resource holds, -1 for an
            // empty resource, and 0 if opening fails.
            bytes = in.read(audioData);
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
                    in.readFully(audioData, 0, count);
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
     * Returns true only when every loader stage is done and 1000 units of Cursor.nowNanos() have
     * passed since the first call. It then clears initialized, so the next call starts over.
     * counters[0] holds the total work and counters[1] the items done. A changed mask, a changed
     * rate array or requestRefresh recounts the pending work.
     */
    private static final boolean updateState(int flags, int[] channelRateMask, boolean limited,
                                             boolean allowCollect) {
        // In debug mode loading never reports done.
        if (isDebugMode()) {
            counters[0] = 1;
            counters[1] = 0;
            return false;
        }
        long now = Cursor.nowNanos();
        if (!initialized) {
            cachedRange = now;
            int pending = countPendingBits(flags);
            paused3 = pending == 0;
            if (!paused3) {
                counters[0] = pending;
                counters[1] = 0;
            }
            initialized = true;
            // The first call only counts the work.
            return false;
        }
        // The rate arrays are compared by content, but the reference is what gets stored.
        if (!dirty && flags == AppTHQDAHC.flags && !arraysDiffer(channelRateMask, channelRates)) {
            if (!paused2 || !dirty4 || !active2 || !paused3) {
                // Without limited, the condition stops after one advanceLoader step. With limited,
                // steps repeat until frameDelay units of Cursor.nowNanos() have passed or nothing
                // is left.
                while (advanceLoader() && limited && Cursor.nowNanos() - now < frameDelay) {
                    // burn cycles until the frame budget is exhausted
                }
                return false;
            }
            if (now - cachedRange < 1000L) {
                return false;
            }
            initialized = false;
            return true;
        }
        dirty = false;
        AppTHQDAHC.flags = flags;
        channelRates = channelRateMask;
        if (paused3) {
            counters[0] = 0;
            counters[1] = 0;
        }
        int images = countPendingImages();
        dirty4 = images == 0;
        int sounds = countLoadedSounds();
        active2 = sounds == 0;
        int strings = countLoadedStrings();
        paused2 = strings == 0;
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
        if (!dirty4) {
            dirty4 = finishImageLoading();
            return true;
        }
        if (!active2) {
            openAudioStream();
            active2 = loadNextSound();
            return true;
        }
        if (!paused2) {
            openStringStream();
            paused2 = readNextString();
            return true;
        }
        if (!paused3) {
            paused3 = midlet.processEvents();
            return true;
        }
        return false;
    }

    public static final void paintSprite(Graphics g, int id, int x, int y) {
        paintSpriteAt(g, id, x, y, 0);
    }

    public static final void paintSpriteAt(Graphics g, int id, int x, int y, int anchor) {
        byte[] sprite = frameData[id];
        drawPart(g, id, sprite, x, y, anchor);
    }

    public static final void paintSpriteAnchored(Graphics g, int id, int x, int y, int w, int h,
                                                 int anchor) {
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
        drawPart(g, id, sprite, x, y, anchor);
    }

    public static final boolean hasSprite(int id) {
        byte[] sprite = frameData[id];
        return sprite != null;
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/** 
 * The game's MIDlet: startup, text layout, menu state and worker threads. 
 */ 
public class AppTHQDAHC extends MIDlet 
implements PlayerListener, Runnable { 

    // Properties 
    public static int volumeLevel = 100; 
    public static GameCanvas canvas; 
    public static AppTHQDAHC midlet; 
    public static final Object lock = new Object(); 
    public static Graphics graphics; 
    public static int screenHeight; 
    private static int[] glyphWidths = new int[72]; 
    private static final byte[] sessionParam = new byte[10]; 
    private static boolean activitySeen = true; 
    private static boolean nextMonthLoaded; 
    public static final String[] strings = new String[239]; 
    private static final int[] stringOffsets = new int[239]; 
    public static int index; 
    private static boolean usingDefaultLocale; 
    private static int sysLocaleIndex; 
    private static String sysLocale; 
    private static int selectedLanguage; 
    private static String localeCodes; 
    private static int clipX; 
    private static int clipY; 
    private static int clipWidth; 
    private static int clipHeight; 
    private static final Effect[] entries; 
    private static short[] sectionSizes; 
    private static char textStyle; 
    private static int maxLineWidth; 
    public static int currentLine; 
    public static int currentStage; 
    public static int itemCount2; 
    private static Thread[] idleTimerThreads; 
    private static Image[] imageHolder; 
    private static int imageHolderIndex; 
    private static int splashAnimDelay; 
    public static int frameInterval; 
    private static int[] angleTable; 
    private static boolean analyzeOnStartup; 
    private static boolean touchPaused; 
    private static int[] orderTable; 
    public static byte gameLevel; 
    public static boolean testMode; 
    public static int menuRowOffset; 
    public static int backgroundY; 
    public static int limit; 
    public static final int MAX_ENTRIES; 
    public static final int[] entryHeights; 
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
    public static boolean mapLoaded; 
    public static int mapRows; 
    private static byte[] mapData; 
    private static byte[] mapLayer; 
    public static int mapColumns; 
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
        String API_VERSION = readLocale(); 
        if (API_VERSION != null) { 
            for (int smsMode = 0; smsMode < AppTHQDAHC.sysLocaleIndex; smsMode++) { 
                if (splitPart(localeCodes, smsMode, ',').equals(API_VERSION)) { 
                    setLanguageIndex(smsMode); 
                    return; 
                } 
            } 
        } 
        selectedLanguage = -1; //Invalidate Selected Language 
    } 

    private static String readLocale() 
    { 
        String API_VERSION = null; 

        try 
        { 
            API_VERSION = System.getProperty("microedition.locale"); 
        } 
        catch (Exception ex) 
        { 
        } 

        if (API_VERSION != null && !API_VERSION.equals("")) 
        { 
            int smsMode = API_VERSION.indexOf('-'); 
            if (smsMode == -1) 
            { 
                smsMode = API_VERSION.indexOf('_'); 
            } 
            if (smsMode != -1) 
            { 
                API_VERSION = API_VERSION.substring(0, smsMode); 
            } 
            if (!API_VERSION.equals("") && "en,de,es,fr,it".indexOf(API_VERSION) != -1) 
            { 
                if (API_VERSION.equals("ml")) 
                { 
                    API_VERSION = "en"; 
                } 
                return API_VERSION; 
            } 
        } 
        return null; 
    } 

    public static void setLanguageIndex(int ids) 
    { 
        if (ids < 0) 
        { 
            ids = sysLocaleIndex - 1; 
        } 
        if (ids >= sysLocaleIndex) 
        { 
            ids = 0; 
        } 
        AppTHQDAHC.selectedLanguage = ids; 
        sysLocale = splitPart(localeCodes, AppTHQDAHC.selectedLanguage, ','); 
    } 
    //endregion

    public static void resetLanguage() { 
        selectedLanguage = -1; 
    } 

    public static int readLanguage(byte[] data, int pos) { 
        selectedLanguage = data[pos++]; 
        return pos; 
    } 

    public static int writeLanguage(byte[] data, int pos) { 
        data[pos++] = (byte) selectedLanguage; 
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
        int i; 
        if (((i = lookupState(0, getCurrentMenuId(), 2)) & 255) != 1) { 
            return null; 
        } 
        return AppTHQDAHC.entries[i >> 8 & 255]; 
    }

    /** 
     * Activates the current menu's effect and sets its label. 
     */ 
    public static final void drawEntry() { 
        Effect effect2 = getActiveEntry(); 
        setInputHandler(effect2); 
        int effectId = lookupState(0, getCurrentMenuId(), 2) >> 16 & 255; 
        effect2.setLabel(effectId == 0 ? getMenuText() : getString(59 + effectId)); 
    } 

    /** 
     * Configures an effect and stores it in the given slot. 
     */ 
    public static final void setEntry(Effect entry, int state, long trackTime, int id_track_start, int id_track_end, int actions) { 
        entry.setParams(trackTime, id_track_start, id_track_end, actions); 
        AppTHQDAHC.entries[state] = entry; 
    } 

    public static final void drawText(Graphics g, int x, int y, int width, int height, String text, int textColor, int anchor, int renderStyle) { 
        drawWrappedText(g, x, y, width, height, text, textColor, anchor, renderStyle, true); 
    } 

    /** 
     * Draws text wrapped into the given box, at most 20 lines. 
     */ 
    public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String text, int textColor, int anchor, int renderStyle, boolean wrap) { 
        boolean overlayId = false; 

        if (wrap) { 
            overlayId = hasUnderscore(text); 
        } 

        int textHeight2 = measureLines(width, height, text, textColor, anchor); 
        int newX = 0; 
        int compactFont = -1; 
        int lineIndex = 0; 

        while (lineIndex < 20) { 
            int sectionLen; 
            if ((sectionLen = sectionSizes[lineIndex]) < 0) {
                return;
            } 
            compactFont = selectFont(compactFont, text, newX, textColor, anchor); 
            int lineHeight = getFontBaseline(compactFont); 

            if (lineIndex == 0) { 
                if ((renderStyle & 2) != 0) { 
                    y = y + (height >> 1) - (textHeight2 >> 1) + (lineHeight >> 1); 
                } else if ((renderStyle & 32) != 0) { 
                    y = height - textHeight2 + lineHeight; 
                } 
            } 

            drawLineSegment(g, compactFont, text, newX, sectionLen, -1, x, y, renderStyle, overlayId, width);
            y += lineHeight; 
            newX += sectionLen; 
            lineIndex++; 
        } 
    } 

    /** 
     * Splits the text into lines and stores their lengths in sectionSizes. 
     * 
     * @return the total height of the lines, or height + 1 if the text needs more than 20 lines 
     */ 
    public static final int measureLines(int width, int height, String text, int textColor, int anchor) { 
        int startX = 0; 
        int comPactFont = 0; 
        int lineIndex = 0; 
        int compactFont = -1; 
        int textLen = text.length(); 

        while (lineIndex < 20) { 
            if (startX >= textLen) { 
                break; 
            } 
            if (comPactFont >= height) { 
                break; 
            }

            compactFont = selectFont(compactFont, text, startX, textColor, anchor); 
            comPactFont += getFontBaseline(compactFont); 

            sectionSizes[lineIndex] = (short) measureLine(compactFont, width, text, startX); 
            startX += sectionSizes[lineIndex]; 
            lineIndex++; 
        } 

        if (lineIndex >= 20) { 
            return height + 1; 
        } 
        for (; lineIndex < 20; lineIndex++) { 
            sectionSizes[lineIndex] = -1; 
        } 
        return comPactFont; 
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
                    charWidth = charWidthAt(font, ch); 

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
                            charWidth = charWidthAt(font, ch); 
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
                        while ((ch == ' ' || ch == '\t') && charpos < textLen) { 
                            ch = text.charAt(charpos); 
                            charpos++; 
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
        int j2 = start; 
        int i2 = -1; 

        for (int sectionIdx = 0; sectionIdx < sectionCount; sectionIdx++) { 
            int sectionSize = sizes[firstSection + sectionIdx]; 
            scanTextMode(text, j2 + sectionSize - 2); 
            i2 = selectFont(i2, text, j2, headerFont, bodyFont); 
            drawLineSegment(g, i2, text, j2, sectionSize, maxLength, x, y, anchor, stripUnderscores, unpackWidth(getTextArea())); 
            y += getFontBaseline(i2); 
            j2 += sectionSize; 
        } 
    } 

    /** 
     * Picks the header font for lines that start with {h}, else the body font. 
     */ 
    public static final int selectFont(int lastFont, String str, int idx, int normalFont, int compactFont) { 
        int len = str.length(); 

        if (lastFont < 0) { 
            if (len - idx > 2) { 
                char verticalSpacer = str.charAt(idx + 1); 
                char emptyLineChar = str.charAt(idx + 2); 
                int lastMarkerIdx = idx; 

                while (lastMarkerIdx >= 0) { 
                    char curChar = str.charAt(lastMarkerIdx); 
                    if (curChar == '{' && verticalSpacer == 'h' && emptyLineChar == '}' && (lastMarkerIdx == 0 || str.charAt(lastMarkerIdx - 1) == '|')) { 
                        return normalFont; 
                    } 
                    if (curChar == '|') { 
                        return compactFont; 
                    } 
                    lastMarkerIdx--; 
                    emptyLineChar = verticalSpacer; 
                    verticalSpacer = curChar; 
                } 
            } 
            return compactFont; 
        } else { 
            if (idx > 0 && str.charAt(idx - 1) != '|') { 
                return lastFont; 
            } 
            return len - idx > 2 && str.charAt(idx) == '{' && str.charAt(idx + 1) == 'h' && str.charAt(idx + 2) == '}' ? normalFont : compactFont; 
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
                    int indexOf = string.indexOf("{i}", startIdx); 
                    boolean indentTag = (startIdx < indexOf) && (indexOf < (startIdx + sectionSize)); 
                    if (indentTag) { 
                        indentTag = string.charAt(indexOf - 1) != '}'; 
                    } 
                    if (!indentTag) { 
                        x += 24; 
                    } 
                } 
            } 
        } 
        if ((anchor & 1) != 0) { 
            x += (width - (measureText(font, string, startIdx, measureLength))) >> 1; 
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

    private static final void scanTextMode(String text, int el) { 
        int i = el; 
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

        effect.setFlag(true); 

        effect.velocityY = true; 
        effect.someFlag = true; 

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
       switch (getCurrentMenuId()) 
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
                return getMessageText(); 

            case 57: 
                return getHelpTitle(); 

            case 59: 
                return getTitleText(); 

            default: 
                return null; 
        } 
    } 

    public static final int getScoreForState() 
    { 
        switch (getCurrentMenuId()) 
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

    public static final void setScoreForState(int value) 
    { 
        int i1 = getScoreForState(); 

        switch (getCurrentMenuId()) 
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
        if (value != i1) 
        { 
            refreshScreen(); 
        } 
    } 

    public static final int getValueForState() 
    { 
        switch (getCurrentMenuId()) 
        { 
            case 24: 
                return getStageCount(); 

            case 33: 
                return getItemCount(); 

            case 37: 
                return getStoryChapter(); 

            case 46: 
                return getStoryChapter(); 

            default: 
                return getQueueSize(); 
        } 
    } 

    public static final int getAuxForState( int state) 
    { 
        switch (getCurrentMenuId()) 
        { 
            case 24: 
                return 0; 

            default: 
                return getFlagForType1(state); 
        } 
    } 

    public static final String getTextForState( int state) 
    { 
        switch (getCurrentMenuId()) 
        { 
            case 24: 
                return formatLevelLabel(state); 

            case 33: 
                return getMenuLabel(state); 

            case 37: 
                return getHelpText(state); 

            case 46: 
                return getHelpText(state); 

            default: 
                return getQueueLabel(state); 
        } 
    } 
    //endregion

    //region Threading functions
    /** 
     * Runs the job of the given worker slot. 
     */ 
    public final void runTask(int method) 
    { 
        switch (method) 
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

        synchronized (idleTimerThreads) 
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

        synchronized (idleTimerThreads) 
        { 
            if (!isThreadStale(curIndex)) 
            { 
                clearThread(curIndex); 
            } 
        } 
    } 

    public static final boolean isThreadStale(int idx) { 
        boolean result; 

        synchronized (idleTimerThreads) { 
            result = idleTimerThreads[idx] != Thread.currentThread(); 
        } 

        return result; 
    } 

    public static final void clearThread(int idx) { 
        synchronized (idleTimerThreads) { 
            idleTimerThreads[idx] = null; 
        } 
    } 

    public static final void startThread(int threadNum) { 
        startThreadWithPriority(threadNum, 1); 
    } 

    public static final void startThreadWithPriority(int threadNum, int priority) { 
        Thread thread = new Thread(midlet); 
        thread.setPriority(priority); 
        synchronized (idleTimerThreads) { 
            idleTimerThreads[threadNum] = thread; 
        } 
        thread.start(); 
    } 

    private static final int findCurrentThreadSlot() { 
        Thread thread = Thread.currentThread(); 
        for (int i = 0; i < 4; ++i) { 
            if (idleTimerThreads[i] == thread) { 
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
        synchronized (lock) { 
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
            imageHolder[i] = loadImage(new StringBuffer().append("/splash.png").append(i + 1).toString()); 
        } 
        initTileData(); 
    } 

    /**
     * Draws the splash screen, moving to the next image every 3 seconds.
     */
    private static final void drawSplashFrame()  { 
        int totalTime = getProgress(); 
        int frameCounter = imageHolderIndex; 

        if (totalTime - splashAnimDelay > 3000 && frameCounter < 2) { 
            frameCounter++; 
        } 
        if (hasPendingDraw() || frameCounter != imageHolderIndex) { 
            clearScreen(); 
            graphics.drawImage(imageHolder[frameCounter], 120, 152, 3); 
            if (imageHolderIndex != frameCounter) { 
                imageHolderIndex = frameCounter; 
                splashAnimDelay = totalTime; 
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
        synchronized (lock) 
        { 
            pause(); 
        } 
    } 

}

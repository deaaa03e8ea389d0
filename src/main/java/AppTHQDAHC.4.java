import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQDAHC extends MIDlet implements PlayerListener, Runnable {
  /**
   * Reads the frame tables from the "/db" resource. Every table starts with its
   * column count, the byte width of each column and a 16-bit row count.
   */
  public static final void loadFrameTables() {
    loadResource("/db");
    byte[] data = audioData;
    // Offset 3 skips header bytes this loop never reads; the next byte is the signed table count.
    int pos = 3;

    int count = data[pos++];
    frameTables = new int[count][];
    levelScores = new int[count];

    for (int f = 0; f < count; f++) {
      // read unit sizes
      int width = audioData[pos++];
      int[] sizes = new int[width];
      for (int w = 0; w < width; w++) {
        sizes[w] = audioData[pos++];
      }
      // The row count is unsigned big-endian, up to 65535.
      int rows = (audioData[pos++] & 0xFF) << 8 | (audioData[pos++] & 0xFF);

      // read the frame data; the first byte of a value keeps its sign
      int[] frameTable = new int[rows * width];
      int idx = 0;
      for (int y = 0; y < rows; y++) {
        for (int x = 0; x < width; x++) {
          int value = 0;
          for (int i = 0; i < sizes[x]; i++) {
            value <<= 8;
            int v = audioData[pos++];
            // Only the first byte is sign-extended, so bytes FF 10 in a two-byte column give -240.
            if (i > 0) v &= 0xFF;
            value |= v;
          }
          frameTable[idx++] = value;
        }
      }
      frameTables[f] = frameTable;
      // The column count is the row stride used by getFrameCell and getFrameRows.
      levelScores[f] = width;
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
    byte[] prop = animFrames[fontSet];
    short[] mapping = glyphRangesA[prop[11]];
    short[] ranges = fontExtraRanges[fontSet];
    int offset;
    // Only characters in mapping[25]..mapping[26] have an advance; others give 0. When there are
    // no extra widths, or the character is outside every extra range, the default from prop[7] is
    // used.
    if (c >= mapping[25] && c <= mapping[26]) {
      if (prop[10] == 0 || (offset = findRange(ranges, c)) < 0) {
        return getPartOffsetX(prop[7]);
      }
      else {
        return fontExtra[fontSet][ranges[offset * 3 + 2] + c - ranges[offset * 3 + 0]] - prop[1] +
          getPartOffsetX(prop[7]);
      }
    }
    return 0;
  }

  private static final int getCharSpacing(int fontSet, char c) {
    byte[] prop = animFrames[fontSet];
    short[] mapping = glyphRangesA[prop[11]];
    if (c >= mapping[25] && c <= mapping[26]) {
      return prop[1] - getPartOffsetX(prop[7]);
    }
    // Outside that range, a negative prop[2] means the default width is used.
    if (prop[2] < 0) {
      return getPartOffsetX(prop[7]);
    }
    return prop[2];
  }

  private static final int measureSpan(int fontSet, Object text, int begin, int length) {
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

  public static final int getLeftEdge(int i) {
    byte[] prop = animFrames[i];
    return getPartOffsetY(prop[7]) - prop[6];
  }

  private static final int getRightEdge(int i) {
    byte[] prop = animFrames[i];
    return getPartOffsetY(prop[7]) + prop[3] + prop[4];
  }

  private static final int getBottomEdge(int i) {
    byte[] prop = animFrames[i];
    return getPartOffsetY(prop[7]) + prop[3] + animFrames[i][5];
  }

  private static final int getLineOffset(int fontSet, int lineCount) {
    byte[] prop = animFrames[fontSet];
    if (lineCount == 0) return 0;
    // Three lines with prop[6] of 12 and prop[5] of 10 give 34; zero lines give 0.
    return (lineCount - 1) * prop[6] + prop[5];
  }

  /**
   * Moves on to the next usable font and collects every character it can draw;
   * after the last font the text is cleared.
   */
  public static final void updateFilterText() {
    // This cycles animFrame4 through the six font sets. After the last one it goes back to -1, so
    // the next call starts again at 0.
    if (++animFrame4 >= 6) {
      animFrame4 = -1;
      currentText = null;
      markDirty(true);
      return;
    }
    if (animFrames[animFrame4][0] != 1 ||
      getImage(animFrames[animFrame4][7], 0) == null ||
      getImage(animFrames[animFrame4][9], 0) == null) {
      // Font sets whose first property is not 1, or that lack either image, are skipped. The
      // recursion goes at most six levels before the text is cleared.
      updateFilterText();
      return;
    }
    short[] mapping = glyphRangesA[animFrames[animFrame4][11]];
    StringBuffer buf = new StringBuffer();
    // mapping[24] holds the number of ranges; each range has an inclusive start and end at i * 3
    // and i * 3 + 1.
    for (int i = 0; i < mapping[24]; i++) {
      for (int c = mapping[i * 3 + 0]; c <= mapping[i * 3 + 1]; c++) {
        int frame = getGlyphIndex(animFrame4, (char)c);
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
      drawTextBox(g, 0, 0, W, H, currentText, animFrame4, animFrame4, 6);
    }
  }

  public static int drawTextByMode(int textMode, Graphics g, Object joinedText, int x, int y, int w, int h, int flags) {
    // Modes other than 1 and 2 draw nothing and return 0.
    switch (textMode) {
    case 1:
      return drawText(g, joinedText, x, y, w, h, flags);
    case 2:
      return drawTextCentered(g, joinedText, x, y, w, h, flags);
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
      // Non-negative codes live in timeD and negative ones in timeF by magnitude. The shift uses
      // only the low six bits of the code.
      if ((timeD & (1l << keyCode)) > 0l) return true;
      return false;
    }
    keyCode = -keyCode;
    if ((timeF & (1l << keyCode)) > 0l) return true;
    return false;
  }

  public static final boolean isKeyHeld(int keyCode) {
    if ((timeBase & (1l << keyCode)) > 0l) return true;
    return false;
  }

  public static final void clearKeysDown() {
    timeBase = 0l;
  }

  public static final void clearKeyBits() {
    timeD = 0l;
    timeF = 0l;
  }

  public static final int getPressTime() {
    return presskeys;
  }

  public static final int getReleaseTime() {
    return releasekeys;
  }

  public static final void resetTimes() {
    presskeys = releasekeys = 0;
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
    timeBase &= ~timeA;
    timeA = 0l;
    timeD &= ~timeDRelease;
    timeDRelease = 0l;
    timeF &= ~timeFRelease;
    timeFRelease = 0l;
  }

  public static final void pressKey(int key) {
    synchronized (lock) {
      // Code 0 is ignored, so the FIRE mapping for 0 in getGameAction and the 0 case in
      // handleSoftKey are never reached from here.
      if (key == 0) return;

      presskeys = getTicks();
      // Key bits are recorded before the soft-key check, so isKeyDown sees soft keys too. Codes
      // outside -63..63 set no bit.
      if (key >= 0 && key < 64) {
        timeD |= (1l << key);
        timeDRelease &= ~(1l << key);
      }
      else if (key < 0 && key >= -63) {
        timeF |= (1l << -key);
        timeFRelease &= ~(1l << -key);
      }
      // soft-keys
      if (handleSoftKey(key)) return;

      // Codes -6 and -7 map to no game action, so they never set a held bit.
      int gameAction = getGameAction(key);
      if (gameAction != 0) {
        timeBase |= (1l << gameAction);
        timeA &= ~(1l << gameAction);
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
    synchronized (lock) {
      if (key == 0) return;

      releasekeys = getTicks();
      // Every release marks all bits, not just this key, so the next clearPendingKeys drops every
      // held key and game action. A press after that within the same frame survives because
      // pressKey clears its own bit from these masks.
      timeDRelease = -1l;
      timeFRelease = -1l;
      timeA = -1l;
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
    try {
      // With create set to false, a missing store throws and lands in the catch, the same as an
      // empty store.
      RecordStore recordStore = RecordStore.openRecordStore(recordName, false);
      if (recordStore == null) {
        dispatchVoidCommand(recordName);
        return;
      }
      if (recordStore.getNumRecords() == 0) {
        dispatchVoidCommand(recordName);
        return;
      }
      // Only record 1 is read. A record longer than audioData throws and is treated as missing.
      int recordId = 1;
      recordStore.getRecord(recordId, audioData, 0);
      dispatchReadA(recordName, audioData, 0);
      recordStore.closeRecordStore();
    }
    catch (Exception ex) { dispatchVoidCommand(recordName); }
  }

  /**
   * Writes the data buffer as the first record of the named store.
   */
  public static final void saveRecord(String recordName) {
    try {
      // The dispatcher fills audioData and returns how many bytes to store. Any failure while
      // saving is silently dropped.
      int recordLength = dispatchReadB(recordName, audioData, 0);
      RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(audioData, 0, recordLength);
      }
      else {
        recordStore.setRecord(1, audioData, 0, recordLength);
      }
      recordStore.closeRecordStore();
    }
    catch (Exception ex) {}
  }

  public static final byte readRawByte(byte[] raw, int pos) {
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
    return frameTables[table][levelScores[table] * row + column];
  }

  public static final int getFrameRows(int table) {
    // Only whole rows are counted, and a table with zero columns throws ArithmeticException.
    return frameTables[table].length / levelScores[table];
  }

  public static final Image loadImage(String path) {
    try {
      return Image.createImage(path);
    }
    catch (Exception ex) {
      return null;
    }
  }

  public static final void drawImageTransformed(Graphics g, Image image, int x, int y, int anchor, int transform) {
    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
  }

  /**
   * Draws one cell of a sprite sheet laid out in rows of equally sized frames.
   */
  public static final void drawFrame(Graphics g, int x, int y, int frameWidth, int frameHeight, Image image, int frame, int transform) {
    int sheetWidth = max(frameWidth, image.getWidth());
    int height = image.getHeight();
    // Taking the max keeps columns at least 1 when the image is narrower than one frame. With
    // 16-pixel frames on a 64-pixel sheet there are 4 columns, and frame 6 starts at x 32 in the
    // second row. The row offset wraps at the image height, and anchor 20 is TOP | LEFT.
    int columns = sheetWidth / frameWidth;
    g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight % height, frameWidth, frameHeight,
      transform, x, y, 20);
  }

  public static final Image createIndexedImage(byte[] pixels, int width, int height, byte[] palette, byte[] alpha, int transform) {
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

  public static void runLoop() {
    while (!hasFlag(2)) {
      long start = Ticker.now();
      updateGame();
      long end;
      int elapsed = (int)((end = Ticker.now()) - start);
      pendingCanvas.render();
      // The wait is at least 10 ticks so the loop always yields, even when the update overran. It
      // counts from the end of the update, so render time is spent inside it.
      int wait = max(10, frameDelay - elapsed);
      do {
        Thread.yield();
      } while (Ticker.now() - end < wait);
    }
  }

  public static void requestStop() {
    setFlag(2);
  }

  public static void onShowNotify() {
    clearFlag(2);
  }

  public static void onHideNotify() {
    clearFlag(2);
  }

  public static void paintFrame(Graphics g, int width, int height) {
    if (!isModal()) {
      updateState();
      updateAnimations();
      // This runs after the state update so that the frame's logic still sees keys released since
      // the last frame before their bits are dropped.
      clearPendingKeys();
    }
    clipTo(g, 0, 0, width, height);
    drawOverlay(g);
    runPendingAction();
  }

  public static boolean handleSoftKey(int keyCode) {
    // While modal, every key is consumed, and only code -6 closes the dialog.
    if (isModal()) {
      if (keyCode == -6) {
        closeModal();
      }
      return true;
    }
    if (keyCode == -6) {
      // Each soft key falls back to a second command when the first one is not taken.
      if (invokeCommand(0)) return true;
      return invokeCommand(5);
    }
    if (keyCode == -7) {
      if (invokeCommand(1)) return true;
      return invokeCommand(3);
    }
    if (keyCode == 0) {
      return invokeCommand(3);
    }
    return false;
  }

  public static String getCurrentLang() {
    return currentLang;
  }

  public static int getLanguageIndex() {
    return cameraX2;
  }

  public static int getLanguageCount() {
    return languageCount;
  }

  public static void drawLanguageMenu() {
    Graphics g = screenGraphics;
    clipTo(g, 0, 0, 240, 304);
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
      if (cameraX2 == i) {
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
    if (!isModal()) {
      g.setColor(0x444444);
      String select = getSelectLabel();
      String exit = getExitLabel();
      g.drawString(select, 2, 302, 36);
      g.drawString(exit, 238, 302, 40);
    }
  }

  public static void selectCurrentLanguage() {
    applyLanguage(cameraX2);
  }

  /**
   * Switches the language and stores the choice; loaded texts are dropped when
   * a language was already active.
   */
  public static void applyLanguage(int language) {
    // This must be read before setLanguage changes currentLang.
    boolean firstTime = currentLang == null;
    setLanguage(language);
    saveRecord("dahcla");
    if (!firstTime) {
      unloadResources();
      unloadImages();
      // Every entry of texts is dropped so it is reloaded in the new language.
      for (int i = 0; i < 239; i++) {
        texts[i] = null;
      }
      System.gc();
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
      findListIndex("en,de,es,fr,it", splitPart(footerText, i, ',')), ',');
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
      setLanguage(cameraX2 + dir);
      // Clearing the keys moves the highlight one step per press.
      clearKeyBits();
      clearKeysDown();
      markDirty(true);
    }
  }

  public static int frameDelay = 100;
  public static GameCanvas pendingCanvas;
  public static AppTHQDAHC midlet;
  public static final Object lock = new Object();
  public static Graphics screenGraphics;
  public static int currentState;
  private static boolean soundEnabled = true;
  private static boolean paused;
  private static boolean suspended;
  public static final String[] texts = new String[239];
  public static final byte[] audioData;
  public static int viewWidth;
  public static int viewHeight;
  public static int frameCount;
  private static boolean needsRepaint;
  private static boolean fullRepaint;
  private static boolean loading;
  private static boolean loaded;
  private static boolean exitRequested;
  private static boolean interrupted;
  private static byte[][] resourceData;
  private static Image[] images;
  private static boolean imagesLoaded;
  private static byte[] scratchBuffer;
  private static boolean fontsLoaded;
  private static short[][] glyphRangesA;
  private static byte[][] animFrames;
  private static byte[][] fontExtra;
  private static short[][] fontExtraRanges;
  private static Font[] fonts;
  public static String currentText;
  public static int animFrame4;
  private static int focusX;
  private static long timeBase;
  private static long timeA;
  private static long timeD;
  private static long timeF;
  private static long timeDRelease;
  private static long timeFRelease;
  private static int presskeys;
  private static int releasekeys;
  public static int[][] frameTables;
  public static int[] levelScores;
  public static int[] pixelBuffer;
  private static int languageCount;
  private static String currentLang;
  private static int cameraX2;
  private static String footerText;
  private static final Effect[] actorPool;
  private static short[] actorAngles;
  private static char separator;
  public static int index;
  public static int lastKey;
  public static int counter;
  private static Thread[] threads;
  private static long startTime;
  public static int cycle;
  public static volatile int pendingEvent;
  private static boolean loopActive;
  private static byte[][] bitmapRows;
  private static final Ticker ticker;
  private static int[] keyMap;
  private static boolean menuOpen;
  private static boolean menuDirty;
  private static boolean menuVisible;
  private static Effect activeActor;
  private static int[] layoutTable;
  public static int currentStage;
  public static int itemCount2;
  public static final int[] baseValues;
  public static final int[] rangeValues;
  public static final int[] limitValues;
  public static byte[] unitKinds;
  public static int[] heights;
  public static int[] unitX;
  private static int[] atanTable;
  public static int[] unitY;
  public static byte[] buildingUnit;
  public static byte[] buildingMode;
  public static byte[] buildingFlag;
  public static byte[] buildingFaction;
  public static byte[] buildingKind;
  public static String[] labels;
  public static boolean initialized;
  public static final int BASE_VALUE;
  public static Graphics backGraphics;
  public static int cursorRow;
  public static int cursorCol;
  private static byte[] workBuffer;
  public static boolean lastFlag;
  public static boolean allowRally;
  public static boolean gameWon;

  /** Loads the locale options from the jar manifest. */
  private static void loadLanguageOptions() {
    String opt = midlet.getAppProperty("Multi-Language-Options");
    // Without the property, all five supported languages are offered.
    if (opt == null) {
      footerText = "en,de,es,fr,it";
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
    footerText = buf.toString();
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
    languageCount = countItems(footerText);
    // -1 marks that no choice was made. A stored index outside 0..languageCount-1 is ignored and
    // the menu is shown.
    cameraX2 = -1;
    if (languageCount == 1) {
      setLanguage(0);
      return false;
    }
    loadRecord("dahcla");
    if (cameraX2 >= 0 && cameraX2 < languageCount) {
      setLanguage(cameraX2);
      return false;
    }
    showLanguageMenu();
    // Falls back to the first offered language when the menu closed without a choice.
    if (cameraX2 == -1) {
      setLanguage(0);
    }
    return true;
  }

}

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQDAHC extends MIDlet implements PlayerListener, Runnable {
  public static int frameDelay = 100;
  public static Display display;
  public static AppTHQDAHC midlet;
  public static Graphics screenGraphics;
  public static int screenWidth;
  public static int screenHeight;
  public static final int[] groupParents = new int[10];
  private static final byte[] scratch = new byte[10];

  public static final String[] strings = new String[239];

  public static int[] counters;

  public static int audioMask;
  public static int index;
  private static byte[][] tileRows;
  public static int flagL;
  public static byte difficulty;
  public static int cameraTargetX;

  public static int cameraTargetY;

  public static int deltaX;
  public static int[] unitX;
  public static int[] unitY;
  public static int[] widths;

  public static int[] heights;
  public static byte[] active;
  public static int selectedUnit;
  public static int[] buildingTimer;
  public static int[] attackTimer;
  public static int[] buildingLevel;
  public static int[] attackX;
  public static int[] attackY;
  public static int[] buildTimer;
  public static int[] itemTimes;
  public static int frameTime;
  public static Image backBuffer;
  public static int offsetX;
  public static int offsetY;
  public static int mapW;
  public static int mapH;
  public static int mapRows;
  public static boolean isInitialized;
  public static int coinCount;
  public static StringBuffer textBuffer;
  public static int bestScore;
  public static boolean hasMore;
  public static int hintCount;
  public static boolean allowRally;
  public static int bestMoves;
  public static int bulletLimit;

  private static final int commandCode;

  public static boolean autoPlay;
  public static int cursorColumn;

  public static boolean forceRedraw;

  public static boolean[] blockedCells;

  public static int aliveTicks;

  public static int colorCount;
  public static int colorStep;
  public static int colorMin;
  public static int colorMax;
  public static int brightness;
  public static int contrast;
  public static int[] paletteIndices;
  public static int frameBudget2;

  private static int bufferPos;
  public static int fontSize;

  public static String statusText;

  public static boolean canContinue;

  private static int iconIndex;

  public static boolean currentState;
// ── Sprite and effect drawing ───────────────────────────────────────────────

  public static final void drawLightBeam(int x, int y, int size, boolean inverse) {
    // With inverse set, the effect plays backwards over the same 0..1600 range.
    if (inverse) size = 1600 - size;
    int frame = getPosA();
    Graphics g = AppTHQDAHC.screenGraphics;
    // Rescales size from 0..1600 to 0..1024 so the phase tests below can use shifts; size 800
    // gives t = 512.
    int t = ((size << 10) / 1600);
    int h = y;
    // When y is 0 there is no room above the source, so the beam body and its sparkles are skipped
    // and only the disc and streaks draw.
    if (h != 0) {
      if (t > 256) {
        drawSpriteFrame(g, 59, x, y, t % 2);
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
      int h2 = h >> 3;
      if (t > 512) {
        // The white band slides from the bottom to the top as t goes from 512 to 1024. At t = 512
        // it sits at h - h/8, and at 1024 it reaches 0.
        int h3 = ((h - h2) * 2 * (1024 - t) >> 10);
        g.setColor(16777215);
        fillRect(g, x - w / 2, h3, w, h2);
      }
      g.setColor(2293759);
      drawVLine(g, x - w / 2, 0, h);
      drawVLine(g, x + w / 2, 0, h);
      Effects.seed(frame);
      if (t > 256) {
        g.setColor(16777215);
        for (int k = 0; k < 30; k++) {
          fillRect(g, x + (-w + Effects.nextInt(w * 2 + 1)),
                          Effects.nextInt(h), 1, 1);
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
        drawSprite(g, 60, x, y - 21);
      }
    }
    g.setColor(16777215);
    // From here on t is the streak progress, which runs opposite to the beam unless inverse is
    // set.
    if (!inverse) t = 1024 - t;
    Effects.seed(9999);
    // Streak positions are fixed point with 12 fraction bits; shifting right by 12 gives pixels.
    int sx = x << 12;
    int sy = y << 12;
    for (int p = 0; p < 20; p++) {
      int rnd = 50000 + Effects.nextInt(50000);
      int rad = 512 + Effects.nextInt(512);
      int dx0 = ((((rnd * 0) >> 10) * t) >> 10);
      int dy0 = ((((rnd * -3500) >> 10) * t) >> 10);
      int spread = -800 + Effects.nextInt(1600);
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
    // Per-item arrays such as buildTimer and attackX are indexed from 0 for idx 90 and up.
    int ai = idx - 90;
    int kindRow = kind - 62;
    // Markers are raised 12 px above the unit's screen point.
    sy -= 12;
    Graphics g = AppTHQDAHC.screenGraphics;
    switch (kindRow) {
    case 1:
    case 4:
      // The gauge is drawn only while some unit is selected.
      if (selectedUnit != -1) {
        computeTile(px, py);
        ScriptPlayer.drawGauge(
                            AppTHQDAHC.cameraTargetX,
                            AppTHQDAHC.cameraTargetY - toScreenUnits(heights[idx] / 2),
                            buildTimer[ai],
                            itemTimes[ai], kindRow == 4, toScreenUnits(widths[idx]));
      }
      return;
    case 0:
      {
        computeTile(unitX[idx], unitY[idx]);
        // The source position has to be copied out here, because the second computeTile call
        // overwrites cameraTargetX/Y with the target position.
        int camX = AppTHQDAHC.cameraTargetX;
        int camY = AppTHQDAHC.cameraTargetY;
        computeTile(attackX[ai], attackY[ai]);
        ScriptPlayer.drawBeam(
                            camX, camY, AppTHQDAHC.cameraTargetX,
                            AppTHQDAHC.cameraTargetY, itemTimes[ai]);
        return;
      }
    case 2:
      {
        g.setColor(0);
        int w = 0;
        drawSpriteFrame(g, 63, sx + w, sy, (getPosA() / 200) % 2);
      }
      return;
    case 5:
      drawSpriteFrame(g, 61, sx, sy, (getPosA() / 200) % 2);
      return;
    default:
      g.setColor(16768256);
      fillRect(g, sx - 3, sy - 3, 3, 3);
    }
  }

  public static final void drawIconSprite(Graphics graphics, int icon, int x,
      int y) {
    drawSprite(graphics, 38 + icon, x,
                  y);
  }

  public static final void drawGameScreen() {
    pushLayout(15728944L);
    // The world is not drawn until aliveTicks reaches 2.
    if (aliveTicks >= 2) {
      drawWorld();
    }
    if (allowRally) {
      drawRallyControls();
    }
    if (!allowRally || forceRedraw) {
      // The HUD is hidden while Effects.enabled is set.
      if (!Effects.enabled)
        drawHud();
    }
    popLayout();
  }

  public static final void drawWorld() {
    int x;
    // x is clamped to 0 or less, so the back buffer never starts to the right of the screen's left
    // edge.
    if ((x = mapH - offsetX) > 0) x = 0;
    screenGraphics.drawImage(backBuffer, x, mapW - offsetY, 20);
    // Everything up to the matching translate below is drawn in world coordinates; the two calls
    // must stay paired.
    screenGraphics.translate(-offsetX, -offsetY);
    if (bestMoves != -1) {
      drawCountdownMarker();
    }
    drawScene();
    if (autoPlay) {
      drawAutoPlayPath(

        );
    }
    Effects.draw();
    screenGraphics.translate(offsetX, offsetY);
    if (bestMoves != -1) {
      int sprite = cosScaled(getPosA() >> 1, 6);
      pushLayoutAt(25332833807171625L, 0, sprite);
      drawSprite(screenGraphics, 74, screenWidth >> 1, screenHeight >> 1);
      // The countdown shows whole thousands of bulletLimit; 4500 displays as "4".
      drawText(3, String.valueOf(bulletLimit / 1000), 3);
      popLayout();
    }
  }

  public static final void resetColors() {
    colorMax = Palette.primaryColors[0];
    contrast = Palette.secondaryColors[0];
    colorCount = colorMax;
    colorMin = colorMax;
    colorStep = contrast;
    brightness = contrast;
  }

  public static void changeColors() {
    pickRandomColors();
  }

  public static final void pickRandomColors() {
    int randomIdx;
    // Re-rolls until the colour differs from colorMin. At least one of the first five
    // primaryColors must differ from colorMin, or this loop never ends.
    do {
      randomIdx = randomBelow(5);
    } while (Palette.primaryColors[randomIdx] == colorMin);
    colorMax = Palette.primaryColors[randomIdx];
    contrast = Palette.secondaryColors[randomIdx];
  }

  public static final void updateColorFade() {
    int remain;
    // remain is the fade percentage over 500 ms of state time, so 250 ms gives 50. The two blend
    // weights always add up to 100.
    if ((remain = min(100, getStateTime() * 100 / 500)) < 100 && colorMin != colorMax) {
      colorCount = blendColor(colorMin,100 - remain, colorMax,remain);
      colorStep = blendColor(brightness,100 - remain, contrast,remain);
      return;
    } else if (colorMin != colorMax) {
      refreshScreen();
      // Once the fade completes, the target becomes the new start colour, so pickRandomColors
      // compares against it next time.
      colorMin = colorMax;
      brightness = contrast;
      colorCount = colorMax;
      colorStep = contrast;
    }
  }

  public static final void drawDownArrow() {
    Graphics g;
    (g = AppTHQDAHC.screenGraphics).setColor(16777215);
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
    (g = AppTHQDAHC.screenGraphics).setColor(16777215);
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
    int unitW = w / 1;
    int unitH = h / 5;
    int px = x + 0 * unitW;
    for (int n = 1; n > 0; n--) {
      graphics.setColor(1 == on ? 16737792 : 16777215);
      int bh = 1 * unitH;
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
    int cx = cosScaled(getStateTime() >> 1, 3);
    int spriteId;
    Graphics g;
    switch (getCurrentSeq()) {
    case 0:
      pushLayoutAt(1126475438096518L, 0, cx);
      g = AppTHQDAHC.screenGraphics;
      spriteId = 55;
      break;
    case 1:
    case 2:
      pushLayoutAt(42221822037852294L, 0, cx);
      g = AppTHQDAHC.screenGraphics;
      spriteId = getCurrentSeq() == 1 ? 56
                            : 57;
      break;
    default:
      return;
    }
    drawSprite(g, spriteId, screenWidth >> 1, screenHeight);
    popLayout();
  }

  public static final void drawTwinkle(int x, int y, int shape, int color) {
    Graphics g;
    (g = AppTHQDAHC.screenGraphics).setColor(color);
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

  public static final void createSparkles() {
    paletteIndices = new int[20];
  }

  public static final void startSparkles() {
    // A frameBudget2 of 0 means the sparkles have not started; the start tick is stored here.
    // createSparkles must run first so that paletteIndices exists.
    if (frameBudget2 == 0) {
      frameBudget2 = getTicks();
      for (int i = 0; i < 20; i++)
        paletteIndices[i] = 6 + randomBelow(3);
    }
  }

  public static final boolean shouldSyncLevel() {
    return true;
  }

  public static final void drawSparkles() {
    if (frameBudget2 != 0) {
      int elapsed = getTicks() - frameBudget2;
      pushLayout(15728944L);
      int idx = 0;
      for (int x = 12; x < (screenWidth << 1); x += 24 + (idx + 1)) {
        int sx = (x + cosScaled(elapsed >> 1, screenWidth / 3) / 100)
                            % screenWidth;
        int cx = cosScaled((elapsed >> 2) + x * 600 / 240, 12);
        int sy = (elapsed >> 1) / ((idx & 1) == 1 ? idx * 6 : 23 - idx)
                            % (screenHeight << 1);
        int phase;
        phase = ((elapsed >> paletteIndices[idx]) + idx) % 20;
        drawTwinkle(sx + 12 + cx, sy - 12, phase, colorStep);
        // A new speed is chosen each time a sparkle finishes its 20-phase cycle.
        if (phase == 19)
          paletteIndices[idx] = 6 + randomBelow(3);
        idx++;
      }
      popLayout();
    }
  }

  public static final void drawActiveEffect(boolean selected) {
    Effect le;
    if ((le = getActiveEffect()) == null) {
      return;
    }
    pushLayout(6755712986841286L);
    le.draw(screenGraphics);
    popLayout();
    if (selected) {
      pushLayout(12386071502061574L);
      if (Effect.canScrollDown())
        drawDownArrow();
      popLayout();
      pushLayout(12666648830607367L);
      if (Effect.canScrollUp()) {
        drawUpArrow();
      }
      popLayout();
    }
  }

  public static final void drawActiveEffectScreen() {
    Effect le;
    // Unlike drawActiveEffect, this path requires getActiveEffect() to be non-null.
    if ((le = getActiveEffect()).hideArrows) {
      pushLayout(6755712986841286L);
      le.draw(screenGraphics);
    } else {
      drawActiveEffect(false);
      pushLayout(12386071502061574L);
      if (Effect.canScrollDown())
        drawDownArrow();
      popLayout();
      pushLayout(12666648830607367L);
      if (Effect.canScrollUp())
        drawUpArrow();
    }
    // This closes whichever layout the branch left open; drawActiveEffect balances its own pushes.
    popLayout();
  }

  public static String getVersionText() {
    String appVersion;
    if ((appVersion = ((MIDlet) midlet).getAppProperty("MIDlet-Version"))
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

  public static int getEntryTag(int i) {
    if (getEntryType(i) == 26)
      return 0x10000000 | getEntryFlags();
    return 0;
  }

  public static final void drawList(boolean z) {
    int count = getValueForState();
    int rowsVisible = z ? 4 : 6;
    int cursor = getScoreForState();
    pushLayout(z ? 721570234438L : 721570234471L);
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
    int visibleCount = min((shown = min(rowsVisible, count)) * getStateTime()
                    / 500, shown);
    for (int i1 = 0; i1 < visibleCount; i1++) {
      drawListRow(z, i1 + bufferPos, i1);
    }
    popLayout();
    if (bufferPos > 0) {
      pushLayout(12385603350626310L);
      drawUpArrow();
      popLayout();
    }
    if (bufferPos < getValueForState() - rowsVisible) {
      pushLayout(z ? 12667421924720647L : 12386071502061574L);
      drawDownArrow();
      popLayout();
    }
  }

  private static final int drawListRow(boolean z, int i, int slot) {
    int isCurrent = i == getScoreForState() ? 1 : 0;
    int pad = 0;
    int y = (z ? 2 : 6) + slot * 13;
    // Rows after the current one move down one 13 px row height.
    if (getScoreForState() < i)
      y += 13;
    int font = isCurrent != 0 ? 1 : 5;
    String label = getTextForState(i);
    Object none = null;
    loadTextBuffer(label);
    replacePlaceholders(textBuffer, 0,
        getString(getToggleState() != 0 ? 237 : 238));
    // blockedCells holds 18 entries per difficulty level.
    if (getScreen() == 24 && blockedCells[i
                    + difficulty * 18]) {
      textBuffer.append(" *");
    }
    String text;
    // The entry whose text equals string 46 shows statusText instead.
    if ((text = textBuffer.toString()).equals(getString(46))) {
      text = statusText;
    }
    int textWidth = measureText(font, text);
    pushLayoutAt(isCurrent != 0 ? 5911696079650842L : 5911696079650829L, 0, y);
    int pad1 = 0;
    int aux;
    if (((aux = getAuxForState(i)) & 0xf0000000) == 0x20000000) {
      int pad2 = 0;
      drawTextAt(font, text, 0, screenHeight / 2, 6);
      textWidth += 4;
    } else if ((aux & 0xf0000000) == 0x10000000) {
      int pad2 = 0;
      drawTextAt(font, text, 0, screenHeight / 2, 6);
      textWidth += 4;
    } else {
      drawTextAt(font, text, 0, screenHeight / 2, 6);
    }
    popLayout();
    if (isCurrent != 0) {
      pushLayoutAt(721570234394L, 0, y);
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
        xx = 5 + cosScaled(phase + baseY * 600 / 240,
                            fontH / 6);
        drawGlint(colorStep, baseY, xx, size);
        baseY += stepY;
      }
      int yUp = 21 - (stepY + 1);
      // The upward run starts one step above y = 21 and covers the 21 px above it; with step 13
      // that is 2 glints.
      int countUp = 1 + 21 / stepY;
      for (int i2 = 0; i2 < countUp; i2++) {
        xx = 5 + cosScaled(phase + yUp * 600 / 240,
                            fontH / 6);
        drawGlint(colorStep, yUp, xx, size);
        yUp -= stepY;
      }
      popLayout();
    }
    return textWidth;
  }

  public static final void fillThemeBackground() {
    fillBackground(colorCount);
  }

  public static final void drawMessageScreen(String s, boolean z, boolean z1) {
    Graphics gfx = AppTHQDAHC.screenGraphics;
    pushLayoutAt(s == null ? 6474006081437796L
                    : 2251975921041434L, 0, 0);
    // A null text draws an empty panel with no text box.
    if (s == null) {
      drawPanel(gfx, 0, 0, 0, screenWidth, screenHeight, 0);
    } else {
      if (!z1) {
        drawTextBox(gfx, 0, 0, screenWidth, screenHeight, s, 1, 1,
                            24);
      } else {
        drawTextBox(gfx, 0, 0, screenWidth, screenHeight, s, 0,
                            z ? 3 : 0, 24);
      }
    }
    popLayout();
  }

  public static final void drawScoreScreen() {
    pushLayout(15728657L);
    pushLayout(33777018687586316L);
    drawText(4, String.valueOf(bestScore), 10);
    popLayout();
    popLayout();
  }

  public static final void drawInfoText(String s, boolean z) {
    pushLayout(z ? 7037613164920901L : 6755712986841286L);
    drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, s, 3, 5, 17);
    popLayout();
  }

  public static final void drawMenuBackground(boolean z, boolean z1) {
    if (z1)
      drawBackdrop();
    if (z) {
      pushLayout(841829318715L);
      fillBackground(coinCount);
      popLayout();
    } else {
      pushLayout(695800430684L);
      fillBackground(10027161);
      popLayout();
    }
    if (!z1) {
      getActiveEffect().draw(screenGraphics);
      if (!z) {
        pushLayout(12385603350626310L);
        if (Effect.canScrollUp())
          drawUpArrow();
        popLayout();
        pushLayout(12667421924720647L);
        if (Effect.canScrollDown())
          drawDownArrow();
        popLayout();
      }
    }
    if (z)
      drawPromptIcon();
  }

  public static final void drawTitleLabels(boolean z) {
    String primary = getPrimaryLabel();
    String secondary = getSecondaryLabel();
    pushLayoutAt(1232671342609L, 0, 0);
    if (z && aliveTicks > 1 && getScreen() != 25) {
      fillBackground(1118549);
    }
    pushLayout(1408607554306062L);
    drawText(0, primary, 6);
    drawText(0, secondary, 10);
    popLayout();
    popLayout();
  }

  public static final void drawLoadingScreen(String s) {
    pushLayout(1126836224917530L);
    drawText(5, s, 3);
    popLayout();
    pushLayout(5911696078274586L);
    int total = counters[1];
    int done;
    // The bar is skipped while counters[0] is 0. With counters[1] = 3, counters[0] = 8 and a width
    // of 240, the bar is 240 * 5 / 10 = 120 px.
    if ((done = counters[0]) != 0) {
      int mul = total + 2;
      int den = done + 2;
      int barW = screenWidth * mul / den;
      screenGraphics.setColor(Palette.secondaryColors[0]);
      fillRect(screenGraphics, 0, 0, barW, screenHeight >> 1);
    }
    popLayout();
  }

  public static final void drawCaptionScreen(String s) {
    pushLayout(15728657L);
    fillBackground(1118549);
    if (s != null && s.length() > 0) {
      pushLayout(1407374898626575L);
      drawText(0, s, 3);
      popLayout();
    }
    popLayout();
  }

  public static final void drawLevelSelect() {
    drawTitleScreen(getString(70 + getTitleIndex()), false, false);
    // shouldSyncLevel always returns true, so fontSize follows flagL on every call.
    if (shouldSyncLevel() || fontSize != flagL) {
      fontSize = flagL;
    }
    int levels = findNextLevel();
    if (flagL > 0) {
      pushLayout(12385603350626310L);
      drawUpArrow();
      popLayout();
    }
    // The down arrow appears only while flagL is below the last index counted by findNextLevel.
    if (flagL < levels - 1) {
      pushLayout(12386071502061574L);
      drawDownArrow();
      popLayout();
    }
    // The footer appears after 500 ms in this state.
    if (getStateTime() > 500) {
      pushLayout(15199962285670471L);
      drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, getFooterText(), 3,
                          5, 24);
      popLayout();
    }
  }
}

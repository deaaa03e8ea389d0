import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQDAHC extends MIDlet implements PlayerListener, Runnable {
   public static AppTHQDAHC midlet;
   public static Graphics screenGraphics;
   public static int screenWidth;
   public static int screenHeight;
   private static final byte[] scratch = new byte[10];
   private static boolean ready = true;
   public static final String[] labels = new String[239];
   public static int[] counters;
   public static final byte[] audioData;
   public static int audioMask;
   public static int audioIndex;
   public static int index;
   private static byte[] mapData;
   private static byte[] pixels;
   private static byte[][] glyphMapB;
   public static int animFrame4;
   private static long lastFrameMillis;
   private static int bitPos;
   private static int mapWidth;
   private static char separator;
   public static int currentStage;
   public static int flagM;
   private static Thread[] threads;
   public static int tickCounter;
   private static int cameraZ;
   private static boolean drawn;
   public static byte[] unitKinds;
   public static int[] unitY;
   public static int[] attackTimer;
   public static byte[] soundBytes;
   public static int fadeTimer;
   public static int fadeStep;
   public static int angleVelocity;
   public static StringBuffer textBuffer;
   public static int bestScore;
   public static int selectionIndex;
   public static boolean finished2;
   public static int colorCount;
   public static int fontSize;
   public static String statusText;
   public static boolean canContinue;
   private static Image adImage;
   private static int iconIndex;
   public static int iconCount;
   public static boolean currentState;


/**
 * fontSize caches the last getScoreForState value, so when drawing is not enabled this redraws
 * only if that value has changed.
 */
public static final void refreshText(String text, boolean clear, boolean keep) {
   if (isEnabled() || fontSize != getScoreForState()) {
      drawMessage(text, clear, keep, false);
      fontSize = getScoreForState();
      drawMenuItems(keep);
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
         fillRectWithColor(colorCount);
         popClipState();
      }
   } else {
      fillRectWithColor(colorCount);
      drawWobbleRows();
      if (getProgress() > 500) {
         drawPromptText(text, clear, getScreen() == 24);
      }
   }

   drawHighScores(keep);
}

public static final void redrawMenu(boolean clear, boolean keep) {
   prepareFrame();
   fillRectWithColor(colorCount);
   drawWobbleRows();
   drawPromptText(null, clear, getScreen() == 24);
   drawHighScores(keep);
}

   public static final void showIfReady(String text, boolean clear, boolean keep) {
      if (isEnabled()) {
         drawMessage(text, clear, keep, false);
      }

   }

   /**
    * The list is added only after getProgress passes 500, and only when drawing is enabled.
    */
   public static final void showWithLink(String text, boolean clear, boolean keep) {
      if (isEnabled()) {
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
      if (isEnabled()) {
         drawMessage(text, clear, false, false);
      }

      drawListFast();
   }


   public static final void showWithTitle(String text, boolean clear, String title, boolean keep) {
      if (isEnabled()) {
         drawMessage(text, clear, keep, false);
      }

      drawTextPanel(title, false);
   }

   /**
    * The progress bar is drawn whether or not the fill ran.
    */
   public static final void setStatus(String text) {
      if (isEnabled()) {
         fillRectWithColor(colorCount);
      }

      drawProgressBar(text);
   }

   public static final void showMessage(String text) {
      if (isEnabled()) {
         fillRectWithColor(colorCount);
         drawWobbleRows();
      }

      drawProgressBar(text);
   }

   public static final void showPrompt(String text) {
      if (isEnabled()) {
         renderFrame();
         drawScoreScreen();
         drawCaption(text);
         drawHighScores(true);
      }

      drawMainScreen(false, false);
   }

   public static final void resetScreen() {
      renderFrame();
      drawScoreScreen();
      drawHighScores(true);
   }

   public static final void showWaitScreen() {
      markDirty(true);
      if (hasPendingDraw()) {
         renderFrame();
         drawScoreScreen();
         drawCaption("");
         drawHighScores(true);
      }

      drawMainScreen(true, false);
   }

   public static final void showBusyScreen() {
      markDirty(true);
      if (hasPendingDraw()) {
         redrawMenu(false, false);
         drawHighScores(false);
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
         drawHighScores(true);
      }

   }

   /**
    * flag picks a full rebuild with an empty caption, or a message redraw that skips the clipped
    * fill. The same flag is then passed to drawHighScores.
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
      drawHighScores(flag);
   }

   public static void clearLinkState() {
      markDirty(true);
      redrawMenu(false, false);
      drawMainScreen(true, true);
      drawHighScores(false);
   }

   public static final void drawNotice(String text) {
      if (isEnabled()) {
         fillRectWithColor(colorCount);
         drawHighScores(false);
         applyClipRect(15728944L);
         drawText(screenGraphics, 0, 0, screenWidth, screenHeight, text, 0, 0, 3);
         popClipState();
      }

   }

   public static final void loadGameLink() {
      String value;
      // The property must be exactly "TRUE", which is case-sensitive. If it is absent or has any
      // other value, the link is off.
      if ((value = ((MIDlet)midlet).getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(value)) {
         canContinue = true;
         String linkId = getLinkId();
         String linkName;
         // The name key is "GameLinkName-" followed by the link id. If that property is missing,
         // statusText keeps its previous value.
         if ((linkName = ((MIDlet)midlet).getAppProperty(new StringBuffer().append("GameLinkName-").append(linkId).toString())) != null) {
            statusText = decodeUnicodeEscapes(linkName);
         }
      } else {
         canContinue = false;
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
      return canContinue;
   }

   public static void drawAdvert() {
      applyClipRect(15728944L);
      fillRectWithColor(0);
      // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen midpoint. adImage
      // must be loaded first, or drawImage receives null.
      screenGraphics.drawImage(adImage, screenWidth / 2, screenHeight / 2, 3);
      popClipState();
      drawHighScores(false);
   }

   /**
    * On success, the pending request is dropped and action 61 is queued, without checking
    * currentState.
    */
   public static void restartPlayer() {
      if (isAvailable(65)) {
         iconCount = 0;
         setPendingAction(61);
      }

   }

   public static void endFrame() {
      drawCurrentColor();
      drawHighScores(false);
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
      showWithLink(getRankName(), true, false);
   }

   public static void showLinkPrompt() {
      showPrompt(getRankName());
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
      replacePlaceholders(textBuffer, 0, String.valueOf(bestScore));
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
         runCommand("dahcgd");
         return;
      case 2:
         runAlternate("dahcgd");
         return;
      case 16:
         enterStage();
         return;
      case 32:
         resetGameState();
         runCommand("dahcgd");
         return;
      case 64:
         setSoundBytes(flagM);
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
      if (taken = (iconIndex & mask) != 0) {
         iconIndex &= ~mask;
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

      if (iconIndex == 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Copies requested task bits into the pending set. Only the low 24 bits of iconCount are taken
    * (16777215 masks bits 0 to 23), so the advert bits 24 and 25 can only come from sceneFlagsFor.
    * For example, iconCount 48 queues bits 16 and 32 and adds bitCount(48) to the result.
    */
   public static int countPendingBits(int flags) {
      int count = 0;
      int spriteBits;
      if ((spriteBits = iconCount & 16777215) != 0) {
         iconIndex |= spriteBits;
         count += bitCount(spriteBits);
      }

      int sceneBits;
      if ((sceneBits = sceneFlagsFor(flags)) != 0) {
         iconIndex |= sceneBits;
         count += bitCount(sceneBits);
      }

      return count;
   }

   public static final void resetGameState() {
      initProgress();
      readCheatFlag();
      initProgress();
      clearHighScores();
      resetMusic();
   }

   /**
    * The innermost call runs first, and each result is passed as the offset for the next step.
    * Reordering the calls changes which bytes each step sees.
    */
   public static final int readPackedA(byte[] data, int offset) {
      return saveState(data, readAllBlocks(data, saveProgress(data, writeByte(data, offset))));
   }

   public static final int readPackedB(byte[] data, int offset) {
      return loadState(data, readHeaderTable(data, readFlags(data, readByte(data, offset))));
   }

   public static void tickPlayerA() {
      // Shared pattern of the tick methods: iconCount is set first to the task bit wanted next,
      // for example 16 here, which handleEvent maps to enterStage. It is cleared only when
      // isAvailable passes, so a failed check leaves the request standing.
      int flags = 5 | mapStateMask();
      iconCount = 16;
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      if (isAvailable(flags)) {
         iconCount = 0;
         // currentState is a one-shot switch: the first success after it is set queues action 62
         // and turns it off, and every later success queues 61.
         if (currentState) {
            setPendingAction(62);
            currentState = false;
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
         iconCount = 0;
         if (currentState) {
            setPendingAction(62);
            currentState = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   public static void tickPlayerC() {
      iconCount = 2;
      if (isAvailable(1)) {
         iconCount = 0;
         if (currentState) {
            setPendingAction(62);
            currentState = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   /**
    * Unlike the other tick methods, this one leaves iconCount unchanged when the check fails, so
    * it keeps whatever an earlier call set.
    */
   public static void tickPlayerD() {
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      if (isAvailable(3)) {
         iconCount = 0;
         if (currentState) {
            setPendingAction(62);
            currentState = false;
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
         iconCount = 0;
         if (currentState) {
            setPendingAction(62);
            currentState = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   public static void tickPlayerE() {
      iconCount = 1;
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      if (isAvailable(3)) {
         iconCount = 0;
         if (currentState) {
            setPendingAction(62);
            currentState = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   public static void tickCopyScores() {
      int flags = 9 | mapStateFlags();
      iconCount = 1;
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      // On success counters[1], which takeEvent increments, is reset to counters[0] before the
      // next action is queued.
      if (isAvailable(flags)) {
         counters[1] = counters[0];
         iconCount = 0;
         if (currentState) {
            setPendingAction(62);
            currentState = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   public static void tickPlayerF() {
      iconCount = 1;
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      if (isAvailable(35)) {
         iconCount = 0;
         if (currentState) {
            setPendingAction(62);
            currentState = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   public static void tickPlayerG() {
      int featureMask = getFeatureMask();
      iconCount = 32;
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      if (isAvailable(featureMask)) {
         iconCount = 0;
         if (currentState) {
            setPendingAction(62);
            currentState = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   public static void tickPlayerH() {
      int featureMask = getFeatureMask();
      iconCount = 64;
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      if (isAvailable(featureMask)) {
         iconCount = 0;
         if (currentState) {
            setPendingAction(62);
            currentState = false;
         } else {
            setPendingAction(61);
         }
      }

   }

   /**
    * As in tickPlayerD, a failed check leaves iconCount as it was.
    */
   public static void tickPlayerI() {
      int featureMask = getFeatureMask();
      if (getProgress() > 1000 && isDebugMode()) {
         resetSound();
      }

      if (isAvailable(featureMask)) {
         iconCount = 0;
         if (currentState) {
            setPendingAction(62);
            currentState = false;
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
      switch(getMode()) {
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
      switch(getMode()) {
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
}

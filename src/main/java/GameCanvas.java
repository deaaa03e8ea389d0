/*
 * Hands painting, key events and visibility changes straight to AppTHQDAHC. The canvas offers two
 * ways to ask for a frame. render() waits for the paint and is for callers without the lock.
 * refresh() only queues it and is for callers that hold the lock.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one screen of the game. It only passes the host's calls on to AppTHQDAHC, which draws the
 * 240 by 304 screen itself, soft-key labels included.
 */
public class GameCanvas extends Canvas {

	public GameCanvas() {
		// The game draws its own soft-key labels and reads the raw soft keys -6 and -7.
		setFullScreenMode(true);
	}

	protected void paint(Graphics g) {
		// renderFrame takes the lock itself.
		AppTHQDAHC.renderFrame(g, getWidth(), getHeight());
	}

	protected void keyPressed(int keyCode) {
		// Raw key codes are passed on, soft keys included, because the canvas is in full-screen
		// mode.
		AppTHQDAHC.pressKey(keyCode);
	}

	protected void keyReleased(int keyCode) {
		AppTHQDAHC.releaseKey(keyCode);
	}

	protected void showNotify() {
		// (Re)starts the frame loop.
		AppTHQDAHC.onShowNotify();
	}

	protected void hideNotify() {
		// The host hides the canvas (a call, another application): the game pauses and shows the
		// pause bar when it comes back. pauseSync takes the lock, which this thread does not hold.
		AppTHQDAHC.pauseSync();
		// Runs after the game is paused, so it acts on a paused game.
		AppTHQDAHC.onHideNotify();
	}

	/**
	 * Draws a frame and waits until it is on the screen. Called by the frame loop, which does not
	 * hold the lock.
	 */
	public void render() {
		repaint();
		// Blocks until paint() has run, which takes the lock; this is why the caller must not hold
		// it.
		serviceRepaints();
	}

	/**
	 * Asks for a frame without waiting. resume() and pause() call this with the lock held, and
	 * paint needs the same lock, so waiting here would block both threads.
	 */
	public void refresh() {
		repaint();
	}
}

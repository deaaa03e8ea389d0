/*
 * Turns a string into stored lines with setLabel and keeps a scroll offset in pixels. hasMore,
 * activate, update and draw all work from that offset. setLabel measures the text twice with the
 * same loop: once to size the arrays and once to fill them. Each line gets a character count and a
 * pixel top, and the last top entry holds the full height. draw skips lines that lie wholly above
 * the box, summing their characters to find where the text to draw starts. It then draws every
 * line that reaches into the box, and the clip cuts the partial ones. The static queries read only
 * the box last given a label.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The text box of a menu screen (AppTHQDAHC.entries, made by initEntries). A screen whose table-0
 * entry names an entry gives it its text with setLabel when it is entered; that box is then the
 * current one, which the static methods below ask about, until the screen is left (release).
 *
 * A text too long for the box is shown a page at a time: while more follows, getAction() offers
 * the box's action item (14) in soft-key slot 0 or 5, and choosing it calls activate(), which
 * turns the page. A box with autoScroll set scrolls up by itself instead.
 */
public class Effect {

	// Pixels an auto-scrolling text moves per tick.
	private static final int SCROLL_STEP = 2;

	/**
	 * Set by setLabel and cleared by release(); null makes every static query return false.
	 */
	private static Effect current;

	// The text scrolls up by itself (update).
	public boolean autoScroll;

	// An auto-scrolling text starts below the box and scrolls in.
	public boolean startBelow;

	// drawActiveEffectScreen draws no scroll arrows for this box.
	public boolean hideArrows;

	// 0 basic, 1 flagged (auto-scrolling), 2 dialog.
	private final int type;

	// Packed layout rectangle of the box, as applyClipRect takes it.
	private long area;

	private int width;

	private int height;

	// Font of lines that start with {h}, and of all other lines.
	private int headerFont;

	private int bodyFont;

	// Item offered while more text follows, -128 for none.
	private int action;

	private String text;

	// Characters per line, as drawLines takes them.
	private short[] lines;

	// Top of each line in pixels; lineTops[lineCount] is the height of the whole text.
	private int[] lineTops;

	private int lineCount;

	// Pixels of text above the box.
	private int scroll;

	public Effect(int type) {
		this.type = type;
	}

	public final void setHideArrows(boolean hide) {
		hideArrows = hide;
	}

	public final void setParams(long area, int headerFont, int bodyFont, int action) {
		this.area = area;
		// Same fields as packRect writes: width in bits 16..31, height in bits 0..15.
		width = (int) (area >> 16) & 0xffff;
		height = (int) area & 0xffff;
		this.headerFont = headerFont;
		this.bodyFont = bodyFont;
		this.action = action;
	}

	/**
	 * Sets the text, breaks it into lines for the box and shows it from the start. This box
	 * becomes the current one.
	 */
	public final void setLabel(String label) {
		text = label;
		lineCount = 0;
		// A null label gives zero lines, a lineTops of length 1 holding 0, and nothing to draw,
		// since draw returns on null text.
		int length = label != null ? label.length() : 0;
		// The first pass counts the lines, the second stores them.
		for (int pass = 0; pass < 2; pass++) {
			int pos = 0;
			// -1 before the first line; each line's font is chosen from the previous one and the
			// text at pos.
			int font = -1;
			int top = 0;
			int n = 0;
			while (pos < length) {
				font = AppTHQDAHC.selectFont(font, label, pos, headerFont, bodyFont);
				int size = AppTHQDAHC.measureLine(font, width, label, pos);
				// A character wider than the box fits no line; the rest is not shown.
				if (size < 1) {
					break;
				}
				if (pass == 1) {
					// Only the second pass stores; its arrays were sized by the first pass's
					// count.
					lines[n] = (short) size;
					lineTops[n] = top;
				}
				top += AppTHQDAHC.getFontBaseline(font);
				pos += size;
				n++;
			}
			if (pass == 0) {
				lines = new short[n];
				// One extra entry so lineTops[n] can hold the total height.
				lineTops = new int[n + 1];
			} else {
				lineCount = n;
				lineTops[n] = top;
			}
		}
		// Example: height 100 gives scroll -100, so the first line is drawn 100 pixels down, just
		// below the box.
		scroll = autoScroll && startBelow ? -height : 0;
		current = this;
		AppTHQDAHC.markDirty(true);
	}

	/**
	 * The item the box offers now: its action while more text follows, else -128.
	 */
	public final int getAction() {
		if (hasMore()) {
			return action;
		}
		return -128;
	}

	/**
	 * Turns the page: the first line that is not wholly shown comes to the top.
	 */
	public final void activate() {
		int i = 0;
		while (i < lineCount && lineTops[i + 1] <= scroll + height) {
			i++;
		}
		// With i at 5, lineTops[5] is 100, which is greater than 0, so scroll becomes 100. A line
		// starting at or above scroll is taller than the box and falls to the next branch.
		if (i < lineCount && lineTops[i] > scroll) {
			scroll = lineTops[i];
		} else if (hasMore()) {
			// The line is higher than the box: move on by a whole box.
			scroll += height;
		}
		AppTHQDAHC.markDirty(true);
	}

	/**
	 * Called every tick while the box's screen is shown: an auto-scrolling text moves on.
	 */
	public final void update() {
		if (autoScroll && hasMore()) {
			scroll += SCROLL_STEP;
			AppTHQDAHC.markDirty(true);
		}
	}

	/**
	 * Draws the lines inside the box; the box clips what lies above or below it.
	 */
	public final void draw(Graphics g) {
		if (text == null) {
			return;
		}
		AppTHQDAHC.applyClipRect(area);
		int first = 0;
		int start = 0;
		// Lines ending at or above the top of the box are skipped; start becomes the text offset
		// of the first line still visible.
		while (first < lineCount && lineTops[first + 1] <= scroll) {
			start += lines[first];
			first++;
		}
		int count = 0;
		// A line counts if its top is above the box's bottom, so a line cut off at the bottom is
		// drawn and clipped.
		while (first + count < lineCount && lineTops[first + count] < scroll + height) {
			count++;
		}
		if (count > 0) {
			// Dialog text is set flush left, other boxes are centred.
			int anchor = type == 2 ? Graphics.LEFT | Graphics.TOP : Graphics.HCENTER | Graphics.TOP;
			// The y offset is negative when the first drawn line starts above the box.
			AppTHQDAHC.drawLines(g, 0, lineTops[first] - scroll, text, start, lines, -1, first, count,
					headerFont, bodyFont, anchor, AppTHQDAHC.hasUnderscore(text));
		}
		AppTHQDAHC.popClipState();
	}

	private boolean hasMore() {
		// True while the text below the current scroll is taller than the box. lineTops is always
		// set when text is non-null, because setLabel sets both.
		return text != null && lineTops[lineCount] - scroll > height;
	}

	/**
	 * The screen of the current box is left.
	 */
	public static final void release() {
		current = null;
	}

	/**
	 * Text of the current box lies above it.
	 */
	public static final boolean canScrollUp() {
		return current != null && current.scroll > 0;
	}

	/**
	 * Text of the current box lies below it.
	 */
	public static final boolean canScrollDown() {
		return current != null && current.hasMore();
	}

	/**
	 * The current box has not yet shown all its text (enterStateIfIdle waits for this).
	 */
	public static final boolean isPlaying() {
		return canScrollDown();
	}
}

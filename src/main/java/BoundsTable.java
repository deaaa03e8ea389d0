/* Rectangles of the screen layout, for the current and the rotated orientation */
public final class BoundsTable {

	/**
	 * Each numbered rectangle is kept twice: as four ints here and as one packed long below. Every
	 * block in initBounds writes both forms from the same values, and swapBounds exchanges the
	 * four ints and the long together, so the two forms stay in step. Half of the indexes are
	 * sized from the screen and half from the rotated screen. After each swap, the screen-based
	 * set again matches Screen.width and Screen.height.
	 */
	public static int rect1X;
	public static int rect1Y;
	public static int rect1Width;
	public static int rect1Height;
	public static int rect2X;
	public static int rect2Y;
	public static int rect2Width;
	public static int rect2Height;
	public static int rect3X;
	public static int rect3Y;
	public static int rect3Width;
	public static int rect3Height;
	public static int rect4X;
	public static int rect4Y;
	public static int rect4Width;
	public static int rect4Height;
	public static int rect5X;
	public static int rect5Y;
	public static int rect5Width;
	public static int rect5Height;
	public static int rect6X;
	public static int rect6Y;
	public static int rect6Width;
	public static int rect6Height;
	public static int rect7X;
	public static int rect7Y;
	public static int rect7Width;
	public static int rect7Height;
	public static int rect8X;
	public static int rect8Y;
	public static int rect8Width;
	public static int rect8Height;
	public static int rect9X;
	public static int rect9Y;
	public static int rect9Width;
	public static int rect9Height;
	public static int rect10X;
	public static int rect10Y;
	public static int rect10Width;
	public static int rect10Height;
	public static int rect11X;
	public static int rect11Y;
	public static int rect11Width;
	public static int rect11Height;
	public static int rect12X;
	public static int rect12Y;
	public static int rect12Width;
	public static int rect12Height;
	public static int rect13X;
	public static int rect13Y;
	public static int rect13Width;
	public static int rect13Height;
	public static int rect14X;
	public static int rect14Y;
	public static int rect14Width;
	public static int rect14Height;
	public static int rect15X;
	public static int rect15Y;
	public static int rect15Width;
	public static int rect15Height;
	public static int rect16X;
	public static int rect16Y;
	public static int rect16Width;
	public static int rect16Height;
	public static int rect17X;
	public static int rect17Y;
	public static int rect17Width;
	public static int rect17Height;
	public static int rect18X;
	public static int rect18Y;
	public static int rect18Width;
	public static int rect18Height;
	public static int rect19X;
	public static int rect19Y;
	public static int rect19Width;
	public static int rect19Height;
	public static int rect20X;
	public static int rect20Y;
	public static int rect20Width;
	public static int rect20Height;
	public static int rect21X;
	public static int rect21Y;
	public static int rect21Width;
	public static int rect21Height;
	public static int rect22X;
	public static int rect22Y;
	public static int rect22Width;
	public static int rect22Height;
	public static int rect23X;
	public static int rect23Y;
	public static int rect23Width;
	public static int rect23Height;
	public static int rect24X;
	public static int rect24Y;
	public static int rect24Width;
	public static int rect24Height;
	public static int rect25X;
	public static int rect25Y;
	public static int rect25Width;
	public static int rect25Height;
	public static int rect26X;
	public static int rect26Y;
	public static int rect26Width;
	public static int rect26Height;
	public static int rect27X;
	public static int rect27Y;
	public static int rect27Width;
	public static int rect27Height;
	public static int rect28X;
	public static int rect28Y;
	public static int rect28Width;
	public static int rect28Height;
	public static int rect29X;
	public static int rect29Y;
	public static int rect29Width;
	public static int rect29Height;
	public static int rect30X;
	public static int rect30Y;
	public static int rect30Width;
	public static int rect30Height;
	public static int rect31X;
	public static int rect31Y;
	public static int rect31Width;
	public static int rect31Height;
	public static int rect32X;
	public static int rect32Y;
	public static int rect32Width;
	public static int rect32Height;
	public static int rect33X;
	public static int rect33Y;
	public static int rect33Width;
	public static int rect33Height;
	public static int rect34X;
	public static int rect34Y;
	public static int rect34Width;
	public static int rect34Height;
	public static int rect35X;
	public static int rect35Y;
	public static int rect35Width;
	public static int rect35Height;
	public static int rect36X;
	public static int rect36Y;
	public static int rect36Width;
	public static int rect36Height;
	public static int rect37X;
	public static int rect37Y;
	public static int rect37Width;
	public static int rect37Height;
	public static int rect38X;
	public static int rect38Y;
	public static int rect38Width;
	public static int rect38Height;
	public static int rect39X;
	public static int rect39Y;
	public static int rect39Width;
	public static int rect39Height;
	public static int rect40X;
	public static int rect40Y;
	public static int rect40Width;
	public static int rect40Height;
	public static int rect41X;
	public static int rect41Y;
	public static int rect41Width;
	public static int rect41Height;
	public static int rect42X;
	public static int rect42Y;
	public static int rect42Width;
	public static int rect42Height;
	public static int rect43X;
	public static int rect43Y;
	public static int rect43Width;
	public static int rect43Height;
	public static int rect44X;
	public static int rect44Y;
	public static int rect44Width;
	public static int rect44Height;
	public static int rect45X;
	public static int rect45Y;
	public static int rect45Width;
	public static int rect45Height;
	public static int rect46X;
	public static int rect46Y;
	public static int rect46Width;
	public static int rect46Height;
	public static int rect47X;
	public static int rect47Y;
	public static int rect47Width;
	public static int rect47Height;
	public static int rect48X;
	public static int rect48Y;
	public static int rect48Width;
	public static int rect48Height;
	public static int rect49X;
	public static int rect49Y;
	public static int rect49Width;
	public static int rect49Height;
	public static int rect50X;
	public static int rect50Y;
	public static int rect50Width;
	public static int rect50Height;
	public static int rect51X;
	public static int rect51Y;
	public static int rect51Width;
	public static int rect51Height;
	public static int rect52X;
	public static int rect52Y;
	public static int rect52Width;
	public static int rect52Height;
	public static int rect53X;
	public static int rect53Y;
	public static int rect53Width;
	public static int rect53Height;
	public static int rect54X;
	public static int rect54Y;
	public static int rect54Width;
	public static int rect54Height;
	public static int rect55X;
	public static int rect55Y;
	public static int rect55Width;
	public static int rect55Height;
	public static int rect56X;
	public static int rect56Y;
	public static int rect56Width;
	public static int rect56Height;
	public static int rect57X;
	public static int rect57Y;
	public static int rect57Width;
	public static int rect57Height;
	public static int rect58X;
	public static int rect58Y;
	public static int rect58Width;
	public static int rect58Height;
	public static int rect59X;
	public static int rect59Y;
	public static int rect59Width;
	public static int rect59Height;
	public static int rect60X;
	public static int rect60Y;
	public static int rect60Width;
	public static int rect60Height;
	public static int rect61X;
	public static int rect61Y;
	public static int rect61Width;
	public static int rect61Height;
	public static int rect62X;
	public static int rect62Y;
	public static int rect62Width;
	public static int rect62Height;
	public static int rect63X;
	public static int rect63Y;
	public static int rect63Width;
	public static int rect63Height;
	public static int rect64X;
	public static int rect64Y;
	public static int rect64Width;
	public static int rect64Height;
	public static int rect65X;
	public static int rect65Y;
	public static int rect65Width;
	public static int rect65Height;
	public static int rect66X;
	public static int rect66Y;
	public static int rect66Width;
	public static int rect66Height;
	public static int rect67X;
	public static int rect67Y;
	public static int rect67Width;
	public static int rect67Height;
	public static int rect68X;
	public static int rect68Y;
	public static int rect68Width;
	public static int rect68Height;
	public static int rect69X;
	public static int rect69Y;
	public static int rect69Width;
	public static int rect69Height;
	public static int rect70X;
	public static int rect70Y;
	public static int rect70Width;
	public static int rect70Height;
	public static int rect71X;
	public static int rect71Y;
	public static int rect71Width;
	public static int rect71Height;
	public static int rect72X;
	public static int rect72Y;
	public static int rect72Width;
	public static int rect72Height;
	public static int rect73X;
	public static int rect73Y;
	public static int rect73Width;
	public static int rect73Height;
	public static int rect74X;
	public static int rect74Y;
	public static int rect74Width;
	public static int rect74Height;
	public static int rect75X;
	public static int rect75Y;
	public static int rect75Width;
	public static int rect75Height;
	public static int rect76X;
	public static int rect76Y;
	public static int rect76Width;
	public static int rect76Height;
	public static int rect77X;
	public static int rect77Y;
	public static int rect77Width;
	public static int rect77Height;
	public static int rect78X;
	public static int rect78Y;
	public static int rect78Width;
	public static int rect78Height;
	public static int rect79X;
	public static int rect79Y;
	public static int rect79Width;
	public static int rect79Height;
	public static int rect80X;
	public static int rect80Y;
	public static int rect80Width;
	public static int rect80Height;
	public static int rect81X;
	public static int rect81Y;
	public static int rect81Width;
	public static int rect81Height;
	public static int rect82X;
	public static int rect82Y;
	public static int rect82Width;
	public static int rect82Height;
	public static int rect83X;
	public static int rect83Y;
	public static int rect83Width;
	public static int rect83Height;
	public static int rect84X;
	public static int rect84Y;
	public static int rect84Width;
	public static int rect84Height;
	public static int rect85X;
	public static int rect85Y;
	public static int rect85Width;
	public static int rect85Height;
	public static int rect86X;
	public static int rect86Y;
	public static int rect86Width;
	public static int rect86Height;
	public static int rect87X;
	public static int rect87Y;
	public static int rect87Width;
	public static int rect87Height;
	public static int rect88X;
	public static int rect88Y;
	public static int rect88Width;
	public static int rect88Height;
	public static int rect89X;
	public static int rect89Y;
	public static int rect89Width;
	public static int rect89Height;
	public static int rect90X;
	public static int rect90Y;
	public static int rect90Width;
	public static int rect90Height;
	// Packed rectangles: x << 48 | y << 32 | width << 16 | height
	public static long rect1;
	public static long rect2;
	public static long rect3;
	public static long rect4;
	public static long rect5;
	public static long rect6;
	public static long rect7;
	public static long rect8;
	public static long rect9;
	public static long rect10;
	public static long rect11;
	public static long rect12;
	public static long rect13;
	public static long rect14;
	public static long rect15;
	public static long rect16;
	public static long rect17;
	public static long rect18;
	public static long rect19;
	public static long rect20;
	public static long rect21;
	public static long rect22;
	public static long rect23;
	public static long rect24;
	public static long rect25;
	public static long rect26;
	public static long rect27;
	public static long rect28;
	public static long rect29;
	public static long rect30;
	public static long rect31;
	public static long rect32;
	public static long rect33;
	public static long rect34;
	public static long rect35;
	public static long rect36;
	public static long rect37;
	public static long rect38;
	public static long rect39;
	public static long rect40;
	public static long rect41;
	public static long rect42;
	public static long rect43;
	public static long rect44;
	public static long rect45;
	public static long rect46;
	public static long rect47;
	public static long rect48;
	public static long rect49;
	public static long rect50;
	public static long rect51;
	public static long rect52;
	public static long rect53;
	public static long rect54;
	public static long rect55;
	public static long rect56;
	public static long rect57;
	public static long rect58;
	public static long rect59;
	public static long rect60;
	public static long rect61;
	public static long rect62;
	public static long rect63;
	public static long rect64;
	public static long rect65;
	public static long rect66;
	public static long rect67;
	public static long rect68;
	public static long rect69;
	public static long rect70;
	public static long rect71;
	public static long rect72;
	public static long rect73;
	public static long rect74;
	public static long rect75;
	public static long rect76;
	public static long rect77;
	public static long rect78;
	public static long rect79;
	public static long rect80;
	public static long rect81;
	public static long rect82;
	public static long rect83;
	public static long rect84;
	public static long rect85;
	public static long rect86;
	public static long rect87;
	public static long rect88;
	public static long rect89;
	public static long rect90;
	/**
	 * False after class initialization and flipped by each swapBounds call. It is true exactly
	 * when an odd number of swaps has run. At that point Screen.width and Screen.height hold the
	 * rotated dimensions, and the screen-based fields hold the rectangles first computed for the
	 * rotated layout.
	 */
	public static boolean swapped;

	static {
		// Runs once, when the class is initialized, and reads Screen.width and Screen.height at
		// that moment, so Screen must already hold its dimensions before any BoundsTable field is
		// first used. initBounds is private and is called only here, so nothing in this class
		// recomputes the rectangles afterwards.
		initBounds();
		// Set after initBounds, so the flag starts false with both layouts freshly computed from
		// the unswapped Screen values. The field already defaults to false, so this line makes the
		// starting state explicit.
		swapped = false;
	}

	/**
	 * Fills both layouts in two trees: one rooted at rect67, sized to the rotated screen, and one
	 * rooted at rect85, sized to the screen as it is, plus fixed-size boxes centered in one or the
	 * other. Most blocks read fields of an earlier block, their parent, so a block must stay below
	 * its parent's block. Moving rect84 above rect1, for instance, would place it from rect1's
	 * still-zero fields. The worked numbers below assume a 240 by 320 screen, so the rotated area
	 * is 320 by 240.
	 */
	private final static void initBounds() {
		int screenWidth;
		int screenHeight;
		int rotatedHeight;
		int rotatedWidth;
		// The rotated layout takes the screen height as its width and the screen width as its
		// height. For a 240 by 320 screen, rect85 becomes 240 by 320 and rect67 becomes 320 by
		// 240.
		screenWidth = Screen.width;
		screenHeight = Screen.height;
		rotatedWidth = Screen.height;
		rotatedHeight = Screen.width;
		// Centers a 320-wide box in the rotated width by halving the spare space with an
		// arithmetic shift. For a rotated width of 320 the spare is 0 and X is 0; for 330 it is 5.
		// When the rotated width is below 320 the spare is negative and the shift rounds toward
		// negative infinity, so 319 gives -1 and the box starts left of the origin.
		rect10X = 0 + ((rotatedWidth - 320) >> 1);
		rect10Width = 320;
		// Same centering vertically against the rotated height. For a 240 by 320 screen the
		// rotated height is 240, so Y is 0.
		rect10Y = 0 + ((rotatedHeight - 240) >> 1);
		rect10Height = 240;
		// Packs the four values into 16-bit slots, with X highest. Width and height are shifted as
		// int and widened only when ORed with the long. For a 240 by 320 screen, X is 0, Y is 0,
		// width is 320 and height is 240, so the result is 320 << 16 | 240, which is 20971760.
		rect10 = (long) rect10X << 48 | (long) rect10Y << 32 | rect10Width << 16
				| rect10Height;
		// Halves the spare width by multiplying by 40 and dividing by 80 instead of shifting. For
		// a non-negative spare the result matches the shift: at a rotated width of 320, 80 * 40 /
		// 80 is 40. For a negative spare, integer division truncates toward zero, so a spare of -1
		// gives 0 here, where the shift used for rect10 gives -1.
		rect12X = 0 + ((rotatedWidth - 240) * 40 / 80);
		rect12Width = 240;
		rect12Y = 0 + ((rotatedHeight - 240) >> 1);
		rect12Height = 240;
		rect12 = (long) rect12X << 48 | (long) rect12Y << 32 | rect12Width << 16
				| rect12Height;
		// Same 240 by 240 box as rect12, and rect14, rect16, rect18 and rect20 repeat it too.
		// Their swap partners rect35, rect37, rect41, rect42 and rect43 are also identical to each
		// other (as is rect34, rect12's partner), so these six fields hold equal values before and
		// after any swap.
		rect13X = 0 + ((rotatedWidth - 240) * 40 / 80);
		rect13Width = 240;
		rect13Y = 0 + ((rotatedHeight - 240) >> 1);
		rect13Height = 240;
		rect13 = (long) rect13X << 48 | (long) rect13Y << 32 | rect13Width << 16
				| rect13Height;
		rect14X = 0 + ((rotatedWidth - 240) * 40 / 80);
		rect14Width = 240;
		rect14Y = 0 + ((rotatedHeight - 240) >> 1);
		rect14Height = 240;
		rect14 = (long) rect14X << 48 | (long) rect14Y << 32 | rect14Width << 16
				| rect14Height;
		// Repeats rect10's 320 by 240 centered box, as does rect22. Their partners rect32, rect39
		// and rect44 are identical to each other as well.
		rect15X = 0 + ((rotatedWidth - 320) >> 1);
		rect15Width = 320;
		rect15Y = 0 + ((rotatedHeight - 240) >> 1);
		rect15Height = 240;
		rect15 = (long) rect15X << 48 | (long) rect15Y << 32 | rect15Width << 16
				| rect15Height;
		rect16X = 0 + ((rotatedWidth - 240) * 40 / 80);
		rect16Width = 240;
		rect16Y = 0 + ((rotatedHeight - 240) >> 1);
		rect16Height = 240;
		rect16 = (long) rect16X << 48 | (long) rect16Y << 32 | rect16Width << 16
				| rect16Height;
		rect18X = 0 + ((rotatedWidth - 240) * 40 / 80);
		rect18Width = 240;
		rect18Y = 0 + ((rotatedHeight - 240) >> 1);
		rect18Height = 240;
		rect18 = (long) rect18X << 48 | (long) rect18Y << 32 | rect18Width << 16
				| rect18Height;
		rect20X = 0 + ((rotatedWidth - 240) * 40 / 80);
		rect20Width = 240;
		rect20Y = 0 + ((rotatedHeight - 240) >> 1);
		rect20Height = 240;
		rect20 = (long) rect20X << 48 | (long) rect20Y << 32 | rect20Width << 16
				| rect20Height;
		rect22X = 0 + ((rotatedWidth - 320) >> 1);
		rect22Width = 320;
		rect22Y = 0 + ((rotatedHeight - 240) >> 1);
		rect22Height = 240;
		rect22 = (long) rect22X << 48 | (long) rect22Y << 32 | rect22Width << 16
				| rect22Height;
		// The portrait counterparts of the centered boxes use the real screen dimensions instead
		// of the rotated ones: a 240 by 320 box centered by halving the spare width and height. On
		// a 240 by 320 screen both spares are 0, giving (0, 0, 240, 320), which swapBounds trades
		// with rect10's (0, 0, 320, 240).
		rect32X = 0 + ((screenWidth - 240) >> 1);
		rect32Width = 240;
		rect32Y = 0 + ((screenHeight - 320) >> 1);
		rect32Height = 320;
		rect32 = (long) rect32X << 48 | (long) rect32Y << 32 | rect32Width << 16
				| rect32Height;
		// rect34 through rect44 repeat rect32's arithmetic exactly, even though their partners
		// include the 240 by 240 boxes rect12, rect13, rect14, rect16, rect18 and rect20. A swap
		// can therefore change a box's size as well as its position.
		rect34X = 0 + ((screenWidth - 240) >> 1);
		rect34Width = 240;
		rect34Y = 0 + ((screenHeight - 320) >> 1);
		rect34Height = 320;
		rect34 = (long) rect34X << 48 | (long) rect34Y << 32 | rect34Width << 16
				| rect34Height;
		rect35X = 0 + ((screenWidth - 240) >> 1);
		rect35Width = 240;
		rect35Y = 0 + ((screenHeight - 320) >> 1);
		rect35Height = 320;
		rect35 = (long) rect35X << 48 | (long) rect35Y << 32 | rect35Width << 16
				| rect35Height;
		rect37X = 0 + ((screenWidth - 240) >> 1);
		rect37Width = 240;
		rect37Y = 0 + ((screenHeight - 320) >> 1);
		rect37Height = 320;
		rect37 = (long) rect37X << 48 | (long) rect37Y << 32 | rect37Width << 16
				| rect37Height;
		rect39X = 0 + ((screenWidth - 240) >> 1);
		rect39Width = 240;
		rect39Y = 0 + ((screenHeight - 320) >> 1);
		rect39Height = 320;
		rect39 = (long) rect39X << 48 | (long) rect39Y << 32 | rect39Width << 16
				| rect39Height;
		rect41X = 0 + ((screenWidth - 240) >> 1);
		rect41Width = 240;
		rect41Y = 0 + ((screenHeight - 320) >> 1);
		rect41Height = 320;
		rect41 = (long) rect41X << 48 | (long) rect41Y << 32 | rect41Width << 16
				| rect41Height;
		rect42X = 0 + ((screenWidth - 240) >> 1);
		rect42Width = 240;
		rect42Y = 0 + ((screenHeight - 320) >> 1);
		rect42Height = 320;
		rect42 = (long) rect42X << 48 | (long) rect42Y << 32 | rect42Width << 16
				| rect42Height;
		rect43X = 0 + ((screenWidth - 240) >> 1);
		rect43Width = 240;
		rect43Y = 0 + ((screenHeight - 320) >> 1);
		rect43Height = 320;
		rect43 = (long) rect43X << 48 | (long) rect43Y << 32 | rect43Width << 16
				| rect43Height;
		rect44X = 0 + ((screenWidth - 240) >> 1);
		rect44Width = 240;
		rect44Y = 0 + ((screenHeight - 320) >> 1);
		rect44Height = 320;
		rect44 = (long) rect44X << 48 | (long) rect44Y << 32 | rect44Width << 16
				| rect44Height;
		// Root of the rotated tree, covering the whole rotated area with origin 0, 0. Every block
		// from here up to rect85 is placed inside it, directly or through an intermediate
		// rectangle.
		rect67X = 0;
		// Math.max keeps the size at zero or more. With no insets here, it can only change the
		// result if Screen holds a negative dimension.
		rect67Width = Math.max(0, rotatedWidth - 0 - 0);
		rect67Y = 0;
		rect67Height = Math.max(0, rotatedHeight - 0 - 0);
		rect67 = (long) rect67X << 48 | (long) rect67Y << 32 | rect67Width << 16
				| rect67Height;
		// A full-width strip 17 pixels tall along the bottom of rect67. Y starts at the parent's
		// bottom edge and subtracts the bottom margin (0) and the strip's own height. With a
		// rotated height of 240, Y is 240 - 0 - 17 = 223.
		rect1X = rect67X + (0);
		rect1Width = Math.max(0, rect67Width - 0 - (0));
		rect1Y = rect67Y + rect67Height - (0) - 17;
		rect1Height = 17;
		rect1 = (long) rect1X << 48 | (long) rect1Y << 32 | rect1Width << 16
				| rect1Height;
		// Insets rect1 by 5 on the left, 4 on the right and 3 at the bottom. X moves by the left
		// inset and the width loses both insets. With rect1 at (0, 223, 320, 17), this gives (5,
		// 223, 311, 14).
		rect84X = rect1X + (5);
		rect84Width = Math.max(0, rect1Width - 5 - (4));
		rect84Y = rect1Y + (0);
		rect84Height = Math.max(0, rect1Height - 0 - (3));
		rect84 = (long) rect84X << 48 | (long) rect84Y << 32 | rect84Width << 16
				| rect84Height;
		// Keeps rect84's left edge and removes 196 from its right, leaving 311 - 196 = 115 pixels
		// of width in the rotated layout. Its partner rect7 removes 116 from the narrower screen
		// strip and is also 115 wide on a 240 by 320 screen (231 - 116), so swapping them moves
		// the box vertically only.
		rect70X = rect84X + (0);
		rect70Width = Math.max(0, rect84Width - 0 - (196));
		rect70Y = rect84Y + (0);
		rect70Height = Math.max(0, rect84Height - 0 - (0));
		rect70 = (long) rect70X << 48 | (long) rect70Y << 32 | rect70Width << 16
				| rect70Height;
		// A fixed 86 by 134 box held 8 pixels from rect67's left edge and 15 from its bottom. At a
		// rotated height of 240, Y is 240 - 15 - 134 = 91. rect90 mirrors it from the right edge.
		rect2X = rect67X + (8);
		rect2Width = 86;
		rect2Y = rect67Y + rect67Height - (15) - 134;
		rect2Height = 134;
		rect2 = (long) rect2X << 48 | (long) rect2Y << 32 | rect2Width << 16
				| rect2Height;
		// A full-width band 92 tall, ending 33 pixels above rect67's bottom, so Y is 240 - 33 - 92
		// = 115 at a rotated height of 240. rect3, rect52, rect64 and rect77 are placed inside it,
		// so this block must come before theirs.
		rect5X = rect67X + (0);
		rect5Width = Math.max(0, rect67Width - 0 - (0));
		rect5Y = rect67Y + rect67Height - (33) - 92;
		rect5Height = 92;
		rect5 = (long) rect5X << 48 | (long) rect5Y << 32 | rect5Width << 16
				| rect5Height;
		// Places the 11-pixel box at a fixed fraction of the spare width: (parent width - 11) * 45
		// / 309. At a 320-wide parent the spare is 309, so X is exactly 45. On a wider parent the
		// box slides right in proportion: a 330 width gives 319 * 45 / 309 = 46 after truncation.
		rect3X = rect5X
				+ ((rect5Width - 11) * 45 / 309);
		rect3Width = 11;
		// Sits on the bottom edge of rect5 with zero margin, while rect52 uses the same X on
		// rect5's top edge. With rect5 at Y 115 and height 92, rect3's Y is 201 and rect52's Y is
		// 115.
		rect3Y = rect5Y + rect5Height - (0) - 6;
		rect3Height = 6;
		rect3 = (long) rect3X << 48 | (long) rect3Y << 32 | rect3Width << 16
				| rect3Height;
		rect52X = rect5X
				+ ((rect5Width - 11) * 45 / 309);
		rect52Width = 11;
		rect52Y = rect5Y + (0);
		rect52Height = 6;
		rect52 = (long) rect52X << 48 | (long) rect52Y << 32 | rect52Width << 16
				| rect52Height;
		// Insets rect5 by 25 on the left, 20 on the right and 9 at the top and bottom. For a 320
		// by 92 parent at Y 115, this gives (25, 124, 275, 74). rect77 keeps the full width with
		// the same vertical insets.
		rect64X = rect5X + (25);
		rect64Width = Math.max(0, rect5Width - 25 - (20));
		rect64Y = rect5Y + (9);
		rect64Height = Math.max(0, rect5Height - 9 - (9));
		rect64 = (long) rect64X << 48 | (long) rect64Y << 32 | rect64Width << 16
				| rect64Height;
		rect77X = rect5X + (0);
		rect77Width = Math.max(0, rect5Width - 0 - (0));
		rect77Y = rect5Y + (9);
		rect77Height = Math.max(0, rect5Height - 9 - (9));
		rect77 = (long) rect77X << 48 | (long) rect77Y << 32 | rect77Width << 16
				| rect77Height;
		// A 90-tall band 29 pixels above rect67's bottom, at Y 121 for a rotated height of 240.
		// rect17, rect27 and rect72 hang from its top edge, and each is sized by trimming its
		// height.
		rect9X = rect67X + (0);
		rect9Width = Math.max(0, rect67Width - 0 - (0));
		rect9Y = rect67Y + rect67Height - (29) - 90;
		rect9Height = 90;
		rect9 = (long) rect9X << 48 | (long) rect9Y << 32 | rect9Width << 16
				| rect9Height;
		// The height comes from removing 64 from the bottom of rect9 rather than from a fixed
		// value, so 90 - 64 leaves 26. rect27 removes 77 and is 13 tall, and rect72 spans rect9's
		// full width, also 26 tall. If rect9 were shorter than the amount removed, Math.max would
		// clamp the height to 0.
		rect17X = rect9X + (24);
		rect17Width = Math.max(0, rect9Width - 24 - (20));
		rect17Y = rect9Y + (0);
		rect17Height = Math.max(0, rect9Height - 0 - (64));
		rect17 = (long) rect17X << 48 | (long) rect17Y << 32 | rect17Width << 16
				| rect17Height;
		rect27X = rect9X + (24);
		rect27Width = Math.max(0, rect9Width - 24 - (3));
		rect27Y = rect9Y + (0);
		rect27Height = Math.max(0, rect9Height - 0 - (77));
		rect27 = (long) rect27X << 48 | (long) rect27Y << 32 | rect27Width << 16
				| rect27Height;
		rect72X = rect9X + (0);
		rect72Width = Math.max(0, rect9Width - 0 - (0));
		rect72Y = rect9Y + (0);
		rect72Height = Math.max(0, rect9Height - 0 - (64));
		rect72 = (long) rect72X << 48 | (long) rect72Y << 32 | rect72Width << 16
				| rect72Height;
		// Proportional X for a 10-wide box: (width - 10) * 45 / 310 gives 45 at a rotated width of
		// 320, the same column as rect3 and rect87. Y sits 165 + 6 above rect67's bottom: 240 -
		// 171 = 69.
		rect21X = rect67X
				+ ((rect67Width - 10) * 45 / 310);
		rect21Width = 10;
		rect21Y = rect67Y + rect67Height - (165) - 6;
		rect21Height = 6;
		rect21 = (long) rect21X << 48 | (long) rect21Y << 32 | rect21Width << 16
				| rect21Height;
		// Insets of 63 and 62 leave a panel 195 wide at a rotated width of 320. It is 153 tall and
		// ends 21 above the bottom, so Y is 66. Its screen partner rect51 is also 195 wide on a
		// 240-wide screen (240 - 25 - 20).
		rect25X = rect67X + (63);
		rect25Width = Math.max(0, rect67Width - 63 - (62));
		rect25Y = rect67Y + rect67Height - (21) - 153;
		rect25Height = 153;
		rect25 = (long) rect25X << 48 | (long) rect25Y << 32 | rect25Width << 16
				| rect25Height;
		// A right inset of -1 makes this top bar one pixel wider than rect67: 321 at a rotated
		// width of 320, extending one pixel past the right edge. Its height is a fixed 15.
		rect26X = rect67X + (0);
		rect26Width = Math.max(0, rect67Width - 0 - (-1));
		rect26Y = rect67Y + (0);
		rect26Height = 15;
		rect26 = (long) rect26X << 48 | (long) rect26Y << 32 | rect26Width << 16
				| rect26Height;
		// Anchors a 114-wide box to rect26's right edge: parent X plus parent width, minus the 14
		// margin and the box's own width. With rect26 321 wide, X is 321 - 14 - 114 = 193. The box
		// starts 2 below the bar's top and loses 1 at the bottom, so it is 12 tall.
		rect28X = rect26X + (rect26Width) - (14) - 114;
		rect28Width = 114;
		rect28Y = rect26Y + (2);
		rect28Height = Math.max(0, rect26Height - 2 - (1));
		rect28 = (long) rect28X << 48 | (long) rect28Y << 32 | rect28Width << 16
				| rect28Height;
		// Insets the bar by 9 on the left, 10 on the right and 1 at the bottom, giving (9, 0, 302,
		// 14) for a 321-wide bar.
		rect68X = rect26X + (9);
		rect68Width = Math.max(0, rect26Width - 9 - (10));
		rect68Y = rect26Y + (0);
		rect68Height = Math.max(0, rect26Height - 0 - (1));
		rect68 = (long) rect68X << 48 | (long) rect68Y << 32 | rect68Width << 16
				| rect68Height;
		// Equal 67-pixel side insets center a box 186 wide and 95 tall, 20 below rect67's top.
		// rect80 uses the same width but sits 20 above the bottom instead, at Y 125 for a rotated
		// height of 240.
		rect30X = rect67X + (67);
		rect30Width = Math.max(0, rect67Width - 67 - (67));
		rect30Y = rect67Y + (20);
		rect30Height = 95;
		rect30 = (long) rect30X << 48 | (long) rect30Y << 32 | rect30Width << 16
				| rect30Height;
		// A full-width band 59 tall, 26 above the bottom, at Y 155 for a rotated height of 240.
		// rect56 and rect57 divide it into two padded areas.
		rect38X = rect67X + (0);
		rect38Width = Math.max(0, rect67Width - 0 - (0));
		rect38Y = rect67Y + rect67Height - (26) - 59;
		rect38Height = 59;
		rect38 = (long) rect38X << 48 | (long) rect38Y << 32 | rect38Width << 16
				| rect38Height;
		// rect56 runs from 10 in to 97 short of the right edge, 213 wide at 320. rect57 starts at
		// 97 and stops 9 short, 214 wide. Each loses 7 at the top and 6 at the bottom, so both are
		// 46 tall at Y 162, and their ranges overlap between X 97 and 223.
		rect56X = rect38X + (10);
		rect56Width = Math.max(0, rect38Width - 10 - (97));
		rect56Y = rect38Y + (7);
		rect56Height = Math.max(0, rect38Height - 7 - (6));
		rect56 = (long) rect56X << 48 | (long) rect56Y << 32 | rect56Width << 16
				| rect56Height;
		rect57X = rect38X + (97);
		rect57Width = Math.max(0, rect38Width - 97 - (9));
		rect57Y = rect38Y + (7);
		rect57Height = Math.max(0, rect38Height - 7 - (6));
		rect57 = (long) rect57X << 48 | (long) rect57Y << 32 | rect57Width << 16
				| rect57Height;
		// The ratio 130 / 261 is the share of spare width left of this 59-wide box at a 320-wide
		// parent. (320 - 59) * 130 / 261 is 130, which leaves 131 on the right.
		rect46X = rect67X
				+ ((rect67Width - 59) * 130 / 261);
		rect46Width = 59;
		rect46Y = rect67Y + (20);
		rect46Height = 41;
		rect46 = (long) rect46X << 48 | (long) rect46Y << 32 | rect46Width << 16
				| rect46Height;
		// Insets of 26 and 29 give an area 265 wide and 136 tall, ending 27 above the bottom, so Y
		// is 77 for a rotated height of 240. swapBounds trades it with rect59.
		rect48X = rect67X + (26);
		rect48Width = Math.max(0, rect67Width - 26 - (29));
		rect48Y = rect67Y + rect67Height - (27) - 136;
		rect48Height = 136;
		rect48 = (long) rect48X << 48 | (long) rect48Y << 32 | rect48Width << 16
				| rect48Height;
		// rect81, rect50 and rect74 share width 34, Y and height, and differ only in the
		// numerator. At a rotated width of 320 the spare is 286, so X comes out 104, 142 and 180:
		// three columns 38 apart. Y is 240 - 74 - 71 = 95.
		rect50X = rect67X
				+ ((rect67Width - 34) * 142 / 286);
		rect50Width = 34;
		rect50Y = rect67Y + rect67Height - (74) - 71;
		rect50Height = 71;
		rect50 = (long) rect50X << 48 | (long) rect50Y << 32 | rect50Width << 16
				| rect50Height;
		// 63 / 126 is one half, so this centers the 194-wide box: 126 * 63 / 126 is 63 at a
		// rotated width of 320. The height is what remains after 15 at the top and 112 at the
		// bottom, which is 113 for a rotated height of 240.
		rect61X = rect67X
				+ ((rect67Width - 194) * 63 / 126);
		rect61Width = 194;
		rect61Y = rect67Y + (15);
		rect61Height = Math.max(0, rect67Height - 15 - (112));
		rect61 = (long) rect61X << 48 | (long) rect61Y << 32 | rect61Width << 16
				| rect61Height;
		// A 26-tall strip with 41-pixel side insets, 238 wide at 320, ending 37 above the bottom,
		// so Y is 177 for a rotated height of 240.
		rect66X = rect67X + (41);
		rect66Width = Math.max(0, rect67Width - 41 - (41));
		rect66Y = rect67Y + rect67Height - (37) - 26;
		rect66Height = 26;
		rect66 = (long) rect66X << 48 | (long) rect66Y << 32 | rect66Width << 16
				| rect66Height;
		// Another 26-tall strip, inset 24 and 20 (276 wide at 320). Its larger bottom margin of 93
		// puts it higher, at Y 121.
		rect71X = rect67X + (24);
		rect71Width = Math.max(0, rect67Width - 24 - (20));
		rect71Y = rect67Y + rect67Height - (93) - 26;
		rect71Height = 26;
		rect71 = (long) rect71X << 48 | (long) rect71Y << 32 | rect71Width << 16
				| rect71Height;
		rect74X = rect67X
				+ ((rect67Width - 34) * 180 / 286);
		rect74Width = 34;
		rect74Y = rect67Y + rect67Height - (74) - 71;
		rect74Height = 71;
		rect74 = (long) rect74X << 48 | (long) rect74Y << 32 | rect74Width << 16
				| rect74Height;
		// A right-anchored 163 by 71 box, 23 from the right and 120 from the bottom. X is 320 - 23
		// - 163 = 134 and Y is 240 - 120 - 71 = 49 in the rotated layout.
		rect76X = rect67X + rect67Width - (23) - 163;
		rect76Width = 163;
		rect76Y = rect67Y + rect67Height - (120) - 71;
		rect76Height = 71;
		rect76 = (long) rect76X << 48 | (long) rect76Y << 32 | rect76Width << 16
				| rect76Height;
		rect80X = rect67X + (67);
		rect80Width = Math.max(0, rect67Width - 67 - (67));
		rect80Y = rect67Y + rect67Height - (20) - 95;
		rect80Height = 95;
		rect80 = (long) rect80X << 48 | (long) rect80Y << 32 | rect80Width << 16
				| rect80Height;
		rect81X = rect67X
				+ ((rect67Width - 34) * 104 / 286);
		rect81Width = 34;
		rect81Y = rect67Y + rect67Height - (74) - 71;
		rect81Height = 71;
		rect81 = (long) rect81X << 48 | (long) rect81Y << 32 | rect81Width << 16
				| rect81Height;
		// Inset 22 and 23 horizontally and 20 below the top, so it is 275 wide at a rotated width
		// of 320. Its partner rect8 is a fixed 209 wide on the screen.
		rect83X = rect67X + (22);
		rect83Width = Math.max(0, rect67Width - 22 - (23));
		rect83Y = rect67Y + (20);
		rect83Height = 26;
		rect83 = (long) rect83X << 48 | (long) rect83Y << 32 | rect83Width << 16
				| rect83Height;
		// Same 45 / 309 column rule as rect3, but measured across all of rect67 instead of rect5;
		// both land at X 45 when their parent is 320 wide. Y is 21 + 6 above the bottom, 213 at a
		// rotated height of 240.
		rect87X = rect67X
				+ ((rect67Width - 11) * 45 / 309);
		rect87Width = 11;
		rect87Y = rect67Y + rect67Height - (21) - 6;
		rect87Height = 6;
		rect87 = (long) rect87X << 48 | (long) rect87Y << 32 | rect87Width << 16
				| rect87Height;
		// Mirror of rect2: the same 86 by 134 size and bottom margin, held 8 from the right edge,
		// so X is 320 - 8 - 86 = 226 at a rotated width of 320.
		rect90X = rect67X + rect67Width - (8) - 86;
		rect90Width = 86;
		rect90Y = rect67Y + rect67Height - (15) - 134;
		rect90Height = 134;
		rect90 = (long) rect90X << 48 | (long) rect90Y << 32 | rect90Width << 16
				| rect90Height;
		// Root of the screen tree, using Screen.width and Screen.height unchanged. Every block
		// from here to the end hangs from it, directly or through rect19, rect31, rect49, rect54,
		// rect58, rect59 or rect73.
		rect85X = 0;
		rect85Width = Math.max(0, screenWidth - 0 - 0);
		rect85Y = 0;
		rect85Height = Math.max(0, screenHeight - 0 - 0);
		rect85 = (long) rect85X << 48 | (long) rect85Y << 32 | rect85Width << 16
				| rect85Height;
		// Screen counterpart of the rotated three-column row. A 240-wide screen leaves a spare of
		// 206, and numerators 64, 102 and 140 (rect47, rect6, rect23) give X 64, 102 and 140,
		// again 38 apart. Y is 320 - 97 - 71 = 152.
		rect6X = rect85X
				+ ((rect85Width - 34) * 102 / 206);
		rect6Width = 34;
		rect6Y = rect85Y + rect85Height - (97) - 71;
		rect6Height = 71;
		rect6 = (long) rect6X << 48 | (long) rect6Y << 32 | rect6Width << 16
				| rect6Height;
		// A right-anchored 209-wide box: X is 240 - 23 - 209 = 8 on a 240-wide screen, 41 below
		// the top.
		rect8X = rect85X + rect85Width - (23) - 209;
		rect8Width = 209;
		rect8Y = rect85Y + (41);
		rect8Height = 26;
		rect8 = (long) rect8X << 48 | (long) rect8Y << 32 | rect8Width << 16
				| rect8Height;
		// Bottom strip of the screen tree, built the same way as rect1: (0, 303, 240, 17) on a 240
		// by 320 screen. rect73 and then rect7 are inset from it, so these three blocks must keep
		// this order.
		rect19X = rect85X + (0);
		rect19Width = Math.max(0, rect85Width - 0 - (0));
		rect19Y = rect85Y + rect85Height - (0) - 17;
		rect19Height = 17;
		rect19 = (long) rect19X << 48 | (long) rect19Y << 32 | rect19Width << 16
				| rect19Height;
		rect73X = rect19X + (5);
		rect73Width = Math.max(0, rect19Width - 5 - (4));
		rect73Y = rect19Y + (0);
		rect73Height = Math.max(0, rect19Height - 0 - (3));
		rect73 = (long) rect73X << 48 | (long) rect73Y << 32 | rect73Width << 16
				| rect73Height;
		rect7X = rect73X + (0);
		rect7Width = Math.max(0, rect73Width - 0 - (116));
		rect7Y = rect73Y + (0);
		rect7Height = Math.max(0, rect73Height - 0 - (0));
		rect7 = (long) rect7X << 48 | (long) rect7Y << 32 | rect7Width << 16
				| rect7Height;
		rect23X = rect85X
				+ ((rect85Width - 34) * 140 / 206);
		rect23Width = 34;
		rect23Y = rect85Y + rect85Height - (97) - 71;
		rect23Height = 71;
		rect23 = (long) rect23X << 48 | (long) rect23Y << 32 | rect23Width << 16
				| rect23Height;
		// 23 / 46 is one half, centering the 194-wide box: (240 - 194) * 23 / 46 is 23. Unlike
		// rect61, its height is a fixed 116 at Y 19.
		rect24X = rect85X
				+ ((rect85Width - 194) * 23 / 46);
		rect24Width = 194;
		rect24Y = rect85Y + (19);
		rect24Height = 116;
		rect24 = (long) rect24X << 48 | (long) rect24Y << 32 | rect24Width << 16
				| rect24Height;
		// A band from 184 below the top to 33 above the bottom, 103 tall on a 320-tall screen.
		// rect11, rect45 and rect69 hang from its top edge.
		rect31X = rect85X + (0);
		rect31Width = Math.max(0, rect85Width - 0 - (0));
		rect31Y = rect85Y + (184);
		rect31Height = Math.max(0, rect85Height - 184 - (33));
		rect31 = (long) rect31X << 48 | (long) rect31Y << 32 | rect31Width << 16
				| rect31Height;
		rect11X = rect31X + (0);
		rect11Width = Math.max(0, rect31Width - 0 - (0));
		rect11Y = rect31Y + (0);
		rect11Height = 26;
		rect11 = (long) rect11X << 48 | (long) rect11Y << 32 | rect11Width << 16
				| rect11Height;
		// rect45 and rect69 share insets of 21 and 2, 217 wide at a screen width of 240. They
		// differ only in height, 13 and 26, matching their rotated partners rect27 and rect17.
		rect45X = rect31X + (21);
		rect45Width = Math.max(0, rect31Width - 21 - (2));
		rect45Y = rect31Y + (0);
		rect45Height = 13;
		rect45 = (long) rect45X << 48 | (long) rect45Y << 32 | rect45Width << 16
				| rect45Height;
		rect69X = rect31X + (21);
		rect69Width = Math.max(0, rect31Width - 21 - (2));
		rect69Y = rect31Y + (0);
		rect69Height = 26;
		rect69 = (long) rect69X << 48 | (long) rect69Y << 32 | rect69Width << 16
				| rect69Height;
		// Equal 23-pixel insets give a box 194 wide and 139 tall, 20 above the bottom, at Y 161 on
		// a 320-tall screen. rect89 at the end uses the same size, 20 below the top.
		rect36X = rect85X + (23);
		rect36Width = Math.max(0, rect85Width - 23 - (23));
		rect36Y = rect85Y + rect85Height - (20) - 139;
		rect36Height = 139;
		rect36 = (long) rect36X << 48 | (long) rect36Y << 32 | rect36Width << 16
				| rect36Height;
		rect47X = rect85X
				+ ((rect85Width - 34) * 64 / 206);
		rect47Width = 34;
		rect47Y = rect85Y + rect85Height - (97) - 71;
		rect47Height = 71;
		rect47 = (long) rect47X << 48 | (long) rect47Y << 32 | rect47Width << 16
				| rect47Height;
		// A band from 178 below the top to 50 above the bottom: 92 tall on a 320-tall screen, the
		// same height as its partner rect5. rect4, rect53, rect60 and rect62 are placed in it.
		rect49X = rect85X + (0);
		rect49Width = Math.max(0, rect85Width - 0 - (0));
		rect49Y = rect85Y + (178);
		rect49Height = Math.max(0, rect85Height - 178 - (50));
		rect49 = (long) rect49X << 48 | (long) rect49Y << 32 | rect49Width << 16
				| rect49Height;
		// Takes 6 from the top and 16 from the bottom of rect49, so it is 70 tall at Y 184.
		rect4X = rect49X + (0);
		rect4Width = Math.max(0, rect49Width - 0 - (0));
		rect4Y = rect49Y + (6);
		rect4Height = Math.max(0, rect49Height - 6 - (16));
		rect4 = (long) rect4X << 48 | (long) rect4Y << 32 | rect4Width << 16
				| rect4Height;
		// rect53 uses 44 / 229 and rect60 uses 45 / 229, so at a 240-wide parent (spare 229) they
		// land at X 44 and 45. rect53 sits 2 below rect49's top, at Y 180. rect60 ends 3 above
		// rect49's bottom, at Y 178 + 92 - 3 - 7 = 260.
		rect53X = rect49X
				+ ((rect49Width - 11) * 44 / 229);
		rect53Width = 11;
		rect53Y = rect49Y + (2);
		rect53Height = 6;
		rect53 = (long) rect53X << 48 | (long) rect53Y << 32 | rect53Width << 16
				| rect53Height;
		rect60X = rect49X
				+ ((rect49Width - 11) * 45 / 229);
		rect60Width = 11;
		rect60Y = rect49Y + rect49Height - (3) - 7;
		rect60Height = 7;
		rect60 = (long) rect60X << 48 | (long) rect60Y << 32 | rect60Width << 16
				| rect60Height;
		// Insets of 25 and 20 horizontally, 10 at the top and 13 at the bottom, giving (25, 188,
		// 195, 69) on a 240 by 320 screen.
		rect62X = rect49X + (25);
		rect62Width = Math.max(0, rect49Width - 25 - (20));
		rect62Y = rect49Y + (10);
		rect62Height = Math.max(0, rect49Height - 10 - (13));
		rect62 = (long) rect62X << 48 | (long) rect62Y << 32 | rect62Width << 16
				| rect62Height;
		// A fixed 111 tall at Y 170, not clamped to the screen height. With side insets of 25 and
		// 20 it is 195 wide at a screen width of 240.
		rect51X = rect85X + (25);
		rect51Width = Math.max(0, rect85Width - 25 - (20));
		rect51Y = rect85Y + (170);
		rect51Height = 111;
		rect51 = (long) rect51X << 48 | (long) rect51Y << 32 | rect51Width << 16
				| rect51Height;
		// A full-width band 59 tall, 49 above the bottom, at Y 212 on a 320-tall screen. rect33
		// and rect88 divide it the way rect57 and rect56 divide rect38.
		rect54X = rect85X + (0);
		rect54Width = Math.max(0, rect85Width - 0 - (0));
		rect54Y = rect85Y + rect85Height - (49) - 59;
		rect54Height = 59;
		rect54 = (long) rect54X << 48 | (long) rect54Y << 32 | rect54Width << 16
				| rect54Height;
		// rect33 starts 92 in and stops 9 short, 139 wide at 240. rect88 starts 9 in and stops 92
		// short, also 139 wide, but it loses 5 at the bottom instead of 6, so it is 47 tall
		// against rect33's 46.
		rect33X = rect54X + (92);
		rect33Width = Math.max(0, rect54Width - 92 - (9));
		rect33Y = rect54Y + (7);
		rect33Height = Math.max(0, rect54Height - 7 - (6));
		rect33 = (long) rect33X << 48 | (long) rect33Y << 32 | rect33Width << 16
				| rect33Height;
		rect88X = rect54X + (9);
		rect88Width = Math.max(0, rect54Width - 9 - (92));
		rect88Y = rect54Y + (7);
		rect88Height = Math.max(0, rect54Height - 7 - (5));
		rect88 = (long) rect88X << 48 | (long) rect88Y << 32 | rect88Width << 16
				| rect88Height;
		// Top bar 17 tall across the screen, the partner of the 15-tall, one-pixel-wider rect26.
		rect58X = rect85X + (0);
		rect58Width = Math.max(0, rect85Width - 0 - (0));
		rect58Y = rect85Y + (0);
		rect58Height = 17;
		rect58 = (long) rect58X << 48 | (long) rect58Y << 32 | rect58Width << 16
				| rect58Height;
		// Right-anchored like rect28, but with a 6-pixel margin: X is 240 - 6 - 114 = 120 on a
		// 240-wide screen. It starts 5 below the bar's top and reaches its bottom, so it is 12
		// tall.
		rect29X = rect58X + (rect58Width) - (6) - 114;
		rect29Width = 114;
		rect29Y = rect58Y + (5);
		rect29Height = Math.max(0, rect58Height - 5 - (0));
		rect29 = (long) rect29X << 48 | (long) rect29Y << 32 | rect29Width << 16
				| rect29Height;
		// Insets of 5 on each side and 2 at the bottom give (5, 0, 230, 15).
		rect55X = rect58X + (5);
		rect55Width = Math.max(0, rect58Width - 5 - (5));
		rect55Y = rect58Y + (0);
		rect55Height = Math.max(0, rect58Height - 0 - (2));
		rect55 = (long) rect55X << 48 | (long) rect55Y << 32 | rect55Width << 16
				| rect55Height;
		// An area from 89 below the top to 33 above the bottom, inset 24 and 15: (24, 89, 201,
		// 198) on a 240 by 320 screen. rect40 and rect86 are positioned against its edges.
		rect59X = rect85X + (24);
		rect59Width = Math.max(0, rect85Width - 24 - (15));
		rect59Y = rect85Y + (89);
		rect59Height = Math.max(0, rect85Height - 89 - (33));
		rect59 = (long) rect59X << 48 | (long) rect59Y << 32 | rect59Width << 16
				| rect59Height;
		// With rect59 201 wide the spare is 190, so the 21 / 190 ratio gives X 24 + 21 = 45.
		// rect86's ratio of 20 / 190 gives 44.
		rect40X = rect59X
				+ ((rect59Width - 11) * 21 / 190);
		rect40Width = 11;
		// Placed outside rect59, above it. Y is 9 above its top edge and the box is 7 tall, so the
		// box's bottom is 2 pixels above rect59's top. With rect59 at Y 89, this Y is 80.
		rect40Y = rect59Y - 9;
		rect40Height = 7;
		rect40 = (long) rect40X << 48 | (long) rect40Y << 32 | rect40Width << 16
				| rect40Height;
		rect86X = rect59X
				+ ((rect59Width - 11) * 20 / 190);
		rect86Width = 11;
		// The margin of -8 puts the box below rect59's bottom edge: Y is bottom + 8 - 6, which is
		// 2 pixels past the edge. With rect59 ending at 287, Y is 289.
		rect86Y = rect59Y + rect59Height - (-8) - 6;
		rect86Height = 6;
		rect86 = (long) rect86X << 48 | (long) rect86Y << 32 | rect86Width << 16
				| rect86Height;
		// rect63 and rect65 are the screen's pair of 86 by 134 side boxes, 4 from the right and
		// left edges and 36 above the bottom. On a 240 by 320 screen that is X 150 and 4, both at
		// Y 150.
		rect63X = rect85X + rect85Width - (4) - 86;
		rect63Width = 86;
		rect63Y = rect85Y + rect85Height - (36) - 134;
		rect63Height = 134;
		rect63 = (long) rect63X << 48 | (long) rect63Y << 32 | rect63Width << 16
				| rect63Height;
		rect65X = rect85X + (4);
		rect65Width = 86;
		rect65Y = rect85Y + rect85Height - (36) - 134;
		rect65Height = 134;
		rect65 = (long) rect65X << 48 | (long) rect65Y << 32 | rect65Width << 16
				| rect65Height;
		// A right-anchored 163 by 71 box: X is 240 - 23 - 163 = 54, at Y 89, the same top as
		// rect59.
		rect75X = rect85X + rect85Width - (23) - 163;
		rect75Width = 163;
		rect75Y = rect85Y + (89);
		rect75Height = 71;
		rect75 = (long) rect75X << 48 | (long) rect75Y << 32 | rect75Width << 16
				| rect75Height;
		// 90 / 181 is the share of spare width left of the 59-wide box at a 240-wide parent: (240
		// - 59) * 90 / 181 is 90.
		rect78X = rect85X
				+ ((rect85Width - 59) * 90 / 181);
		rect78Width = 59;
		rect78Y = rect85Y + (20);
		rect78Height = 41;
		rect78 = (long) rect78X << 48 | (long) rect78Y << 32 | rect78Width << 16
				| rect78Height;
		// A 26-tall strip 4 in from each side and 60 above the bottom: (4, 234, 232, 26) on a 240
		// by 320 screen.
		rect79X = rect85X + (4);
		rect79Width = Math.max(0, rect85Width - 4 - (4));
		rect79Y = rect85Y + rect85Height - (60) - 26;
		rect79Height = 26;
		rect79 = (long) rect79X << 48 | (long) rect79Y << 32 | rect79Width << 16
				| rect79Height;
		// A 26-tall strip inset 21 and 23, 110 above the bottom, giving (21, 184, 196, 26).
		rect82X = rect85X + (21);
		rect82Width = Math.max(0, rect85Width - 21 - (23));
		rect82Y = rect85Y + rect85Height - (110) - 26;
		rect82Height = 26;
		rect82 = (long) rect82X << 48 | (long) rect82Y << 32 | rect82Width << 16
				| rect82Height;
		// The last block reads only rect85, so it could sit anywhere after rect85 is computed.
		rect89X = rect85X + (23);
		rect89Width = Math.max(0, rect85Width - 23 - (23));
		rect89Y = rect85Y + (20);
		rect89Height = 139;
		rect89 = (long) rect89X << 48 | (long) rect89Y << 32 | rect89Width << 16
				| rect89Height;
	}

	/* Swaps the screen dimensions and each pair of rectangles laid out for the two orientations */
	public static final void swapBounds() {
		// Swap Screen width and height
		int tmp = Screen.width;
		// Screen's size is exchanged without recomputing any rectangle. The rotated set was built
		// from the exchanged values up front, so after the exchanges below, the screen-based
		// fields match Screen again. Calling this method twice restores every field and the flag.
		Screen.width = Screen.height;
		Screen.height = tmp;
		// Each block swaps X, Y, Width, Height and the packed long, reusing tmp as the int
		// temporary and tmpLong as the long temporary. Every field belongs to exactly one pair, so
		// the blocks can run in any order.
		tmp = rect4X;
		// Inner panels of the lower band in each layout: on a 240 by 320 screen, 240 by 70 at Y
		// 184 against 320 by 74 at Y 124.
		rect4X = rect77X;
		rect77X = tmp;
		tmp = rect4Y;
		rect4Y = rect77Y;
		rect77Y = tmp;
		tmp = rect4Width;
		rect4Width = rect77Width;
		rect77Width = tmp;
		tmp = rect4Height;
		rect4Height = rect77Height;
		rect77Height = tmp;
		// tmpLong is declared in this first block and reused by every later block for the packed
		// values.
		long tmpLong = rect4;
		rect4 = rect77;
		rect77 = tmpLong;
		tmp = rect6X;
		// The middle column of the row of three 34 by 71 boxes in each layout, at X 102 on the
		// screen against 142 rotated.
		rect6X = rect50X;
		rect50X = tmp;
		tmp = rect6Y;
		rect6Y = rect50Y;
		rect50Y = tmp;
		tmp = rect6Width;
		rect6Width = rect50Width;
		rect50Width = tmp;
		tmp = rect6Height;
		rect6Height = rect50Height;
		rect50Height = tmp;
		tmpLong = rect6;
		rect6 = rect50;
		rect50 = tmpLong;
		tmp = rect7X;
		// On a 240 by 320 screen these two differ only in Y, 303 against 223, because both are 115
		// wide and 14 tall.
		rect7X = rect70X;
		rect70X = tmp;
		tmp = rect7Y;
		rect7Y = rect70Y;
		rect70Y = tmp;
		tmp = rect7Width;
		rect7Width = rect70Width;
		rect70Width = tmp;
		tmp = rect7Height;
		rect7Height = rect70Height;
		rect70Height = tmp;
		tmpLong = rect7;
		rect7 = rect70;
		rect70 = tmpLong;
		tmp = rect8X;
		// 209 wide at X 8 and Y 41 on the screen, against 275 wide at X 22 and Y 20 in the rotated
		// layout.
		rect8X = rect83X;
		rect83X = tmp;
		tmp = rect8Y;
		rect8Y = rect83Y;
		rect83Y = tmp;
		tmp = rect8Width;
		rect8Width = rect83Width;
		rect83Width = tmp;
		tmp = rect8Height;
		rect8Height = rect83Height;
		rect83Height = tmp;
		tmpLong = rect8;
		rect8 = rect83;
		rect83 = tmpLong;
		tmp = rect11X;
		// Both are full width and 26 tall. One is the top strip of rect31 and the other of rect9,
		// and those two parents are exchanged further down.
		rect11X = rect72X;
		rect72X = tmp;
		tmp = rect11Y;
		rect11Y = rect72Y;
		rect72Y = tmp;
		tmp = rect11Width;
		rect11Width = rect72Width;
		rect72Width = tmp;
		tmp = rect11Height;
		rect11Height = rect72Height;
		rect72Height = tmp;
		tmpLong = rect11;
		rect11 = rect72;
		rect72 = tmpLong;
		tmp = rect19X;
		// The bottom strips. They are exchanged together with their insets (rect73 with rect84,
		// and rect7 with rect70), so the whole strip hierarchy moves as one.
		rect19X = rect1X;
		rect1X = tmp;
		tmp = rect19Y;
		rect19Y = rect1Y;
		rect1Y = tmp;
		tmp = rect19Width;
		rect19Width = rect1Width;
		rect1Width = tmp;
		tmp = rect19Height;
		rect19Height = rect1Height;
		rect1Height = tmp;
		tmpLong = rect19;
		rect19 = rect1;
		rect1 = tmpLong;
		tmp = rect23X;
		// The right column of the row of three, at X 140 on the screen against 180 rotated.
		rect23X = rect74X;
		rect74X = tmp;
		tmp = rect23Y;
		rect23Y = rect74Y;
		rect74Y = tmp;
		tmp = rect23Width;
		rect23Width = rect74Width;
		rect74Width = tmp;
		tmp = rect23Height;
		rect23Height = rect74Height;
		rect74Height = tmp;
		tmpLong = rect23;
		rect23 = rect74;
		rect74 = tmpLong;
		tmp = rect24X;
		// Both boxes are 194 wide and centered. Their heights differ: 116 is fixed, and 113 is
		// derived from the rotated height.
		rect24X = rect61X;
		rect61X = tmp;
		tmp = rect24Y;
		rect24Y = rect61Y;
		rect61Y = tmp;
		tmp = rect24Width;
		rect24Width = rect61Width;
		rect61Width = tmp;
		tmp = rect24Height;
		rect24Height = rect61Height;
		rect61Height = tmp;
		tmpLong = rect24;
		rect24 = rect61;
		rect61 = tmpLong;
		tmp = rect29X;
		// The 114-wide boxes anchored to the right of the top bars, at X 120 against 193.
		rect29X = rect28X;
		rect28X = tmp;
		tmp = rect29Y;
		rect29Y = rect28Y;
		rect28Y = tmp;
		tmp = rect29Width;
		rect29Width = rect28Width;
		rect28Width = tmp;
		tmp = rect29Height;
		rect29Height = rect28Height;
		rect28Height = tmp;
		tmpLong = rect29;
		rect29 = rect28;
		rect28 = tmpLong;
		tmp = rect31X;
		// The 26-pixel strips rect11, rect45, rect69, rect72, rect27 and rect17 were cut from
		// these two bands, and each of those strips is exchanged with its matching strip as well.
		rect31X = rect9X;
		rect9X = tmp;
		tmp = rect31Y;
		rect31Y = rect9Y;
		rect9Y = tmp;
		tmp = rect31Width;
		rect31Width = rect9Width;
		rect9Width = tmp;
		tmp = rect31Height;
		rect31Height = rect9Height;
		rect9Height = tmp;
		tmpLong = rect31;
		rect31 = rect9;
		rect9 = tmpLong;
		tmp = rect32X;
		// The centered fixed-size boxes pair a portrait box with a landscape or square one, so
		// these exchanges change sizes as well as positions.
		rect32X = rect10X;
		rect10X = tmp;
		tmp = rect32Y;
		rect32Y = rect10Y;
		rect10Y = tmp;
		tmp = rect32Width;
		rect32Width = rect10Width;
		rect10Width = tmp;
		tmp = rect32Height;
		rect32Height = rect10Height;
		rect10Height = tmp;
		tmpLong = rect32;
		rect32 = rect10;
		rect10 = tmpLong;
		tmp = rect33X;
		// The right-hand areas of the 59-tall bands, 139 by 46 against 214 by 46.
		rect33X = rect57X;
		rect57X = tmp;
		tmp = rect33Y;
		rect33Y = rect57Y;
		rect57Y = tmp;
		tmp = rect33Width;
		rect33Width = rect57Width;
		rect57Width = tmp;
		tmp = rect33Height;
		rect33Height = rect57Height;
		rect57Height = tmp;
		tmpLong = rect33;
		rect33 = rect57;
		rect57 = tmpLong;
		tmp = rect34X;
		rect34X = rect12X;
		rect12X = tmp;
		tmp = rect34Y;
		rect34Y = rect12Y;
		rect12Y = tmp;
		tmp = rect34Width;
		rect34Width = rect12Width;
		rect12Width = tmp;
		tmp = rect34Height;
		rect34Height = rect12Height;
		rect12Height = tmp;
		tmpLong = rect34;
		rect34 = rect12;
		rect12 = tmpLong;
		tmp = rect35X;
		rect35X = rect13X;
		rect13X = tmp;
		tmp = rect35Y;
		rect35Y = rect13Y;
		rect13Y = tmp;
		tmp = rect35Width;
		rect35Width = rect13Width;
		rect13Width = tmp;
		tmp = rect35Height;
		rect35Height = rect13Height;
		rect13Height = tmp;
		tmpLong = rect35;
		rect35 = rect13;
		rect13 = tmpLong;
		tmp = rect36X;
		// The same 139-tall box near the screen bottom against the 95-tall box near the rotated
		// bottom, 194 and 186 wide.
		rect36X = rect80X;
		rect80X = tmp;
		tmp = rect36Y;
		rect36Y = rect80Y;
		rect80Y = tmp;
		tmp = rect36Width;
		rect36Width = rect80Width;
		rect80Width = tmp;
		tmp = rect36Height;
		rect36Height = rect80Height;
		rect80Height = tmp;
		tmpLong = rect36;
		rect36 = rect80;
		rect80 = tmpLong;
		tmp = rect37X;
		rect37X = rect14X;
		rect14X = tmp;
		tmp = rect37Y;
		rect37Y = rect14Y;
		rect14Y = tmp;
		tmp = rect37Width;
		rect37Width = rect14Width;
		rect14Width = tmp;
		tmp = rect37Height;
		rect37Height = rect14Height;
		rect14Height = tmp;
		tmpLong = rect37;
		rect37 = rect14;
		rect14 = tmpLong;
		tmp = rect39X;
		rect39X = rect15X;
		rect15X = tmp;
		tmp = rect39Y;
		rect39Y = rect15Y;
		rect15Y = tmp;
		tmp = rect39Width;
		rect39Width = rect15Width;
		rect15Width = tmp;
		tmp = rect39Height;
		rect39Height = rect15Height;
		rect15Height = tmp;
		tmpLong = rect39;
		rect39 = rect15;
		rect15 = tmpLong;
		tmp = rect40X;
		// The 11 by 7 box above rect59 is paired with a 10 by 6 box from the rotated tree, so
		// width and height both change.
		rect40X = rect21X;
		rect21X = tmp;
		tmp = rect40Y;
		rect40Y = rect21Y;
		rect21Y = tmp;
		tmp = rect40Width;
		rect40Width = rect21Width;
		rect21Width = tmp;
		tmp = rect40Height;
		rect40Height = rect21Height;
		rect21Height = tmp;
		tmpLong = rect40;
		rect40 = rect21;
		rect21 = tmpLong;
		tmp = rect41X;
		rect41X = rect16X;
		rect16X = tmp;
		tmp = rect41Y;
		rect41Y = rect16Y;
		rect16Y = tmp;
		tmp = rect41Width;
		rect41Width = rect16Width;
		rect16Width = tmp;
		tmp = rect41Height;
		rect41Height = rect16Height;
		rect16Height = tmp;
		tmpLong = rect41;
		rect41 = rect16;
		rect16 = tmpLong;
		tmp = rect42X;
		rect42X = rect18X;
		rect18X = tmp;
		tmp = rect42Y;
		rect42Y = rect18Y;
		rect18Y = tmp;
		tmp = rect42Width;
		rect42Width = rect18Width;
		rect18Width = tmp;
		tmp = rect42Height;
		rect42Height = rect18Height;
		rect18Height = tmp;
		tmpLong = rect42;
		rect42 = rect18;
		rect18 = tmpLong;
		tmp = rect43X;
		rect43X = rect20X;
		rect20X = tmp;
		tmp = rect43Y;
		rect43Y = rect20Y;
		rect20Y = tmp;
		tmp = rect43Width;
		rect43Width = rect20Width;
		rect20Width = tmp;
		tmp = rect43Height;
		rect43Height = rect20Height;
		rect20Height = tmp;
		tmpLong = rect43;
		rect43 = rect20;
		rect20 = tmpLong;
		tmp = rect44X;
		rect44X = rect22X;
		rect22X = tmp;
		tmp = rect44Y;
		rect44Y = rect22Y;
		rect22Y = tmp;
		tmp = rect44Width;
		rect44Width = rect22Width;
		rect22Width = tmp;
		tmp = rect44Height;
		rect44Height = rect22Height;
		rect22Height = tmp;
		tmpLong = rect44;
		rect44 = rect22;
		rect22 = tmpLong;
		tmp = rect45X;
		// The 13-tall strips, 217 wide on the screen against 293 rotated.
		rect45X = rect27X;
		rect27X = tmp;
		tmp = rect45Y;
		rect45Y = rect27Y;
		rect27Y = tmp;
		tmp = rect45Width;
		rect45Width = rect27Width;
		rect27Width = tmp;
		tmp = rect45Height;
		rect45Height = rect27Height;
		rect27Height = tmp;
		tmpLong = rect45;
		rect45 = rect27;
		rect27 = tmpLong;
		tmp = rect47X;
		// The left column of the row of three, at X 64 against 104.
		rect47X = rect81X;
		rect81X = tmp;
		tmp = rect47Y;
		rect47Y = rect81Y;
		rect81Y = tmp;
		tmp = rect47Width;
		rect47Width = rect81Width;
		rect81Width = tmp;
		tmp = rect47Height;
		rect47Height = rect81Height;
		rect81Height = tmp;
		tmpLong = rect47;
		rect47 = rect81;
		rect81 = tmpLong;
		tmp = rect49X;
		// The 92-tall bands that hold the inner panels exchanged at the top of this method.
		rect49X = rect5X;
		rect5X = tmp;
		tmp = rect49Y;
		rect49Y = rect5Y;
		rect5Y = tmp;
		tmp = rect49Width;
		rect49Width = rect5Width;
		rect5Width = tmp;
		tmp = rect49Height;
		rect49Height = rect5Height;
		rect5Height = tmp;
		tmpLong = rect49;
		rect49 = rect5;
		rect5 = tmpLong;
		tmp = rect51X;
		// The 195-wide panels, 111 tall at Y 170 against 153 tall at Y 66.
		rect51X = rect25X;
		rect25X = tmp;
		tmp = rect51Y;
		rect51Y = rect25Y;
		rect25Y = tmp;
		tmp = rect51Width;
		rect51Width = rect25Width;
		rect25Width = tmp;
		tmp = rect51Height;
		rect51Height = rect25Height;
		rect25Height = tmp;
		tmpLong = rect51;
		rect51 = rect25;
		rect25 = tmpLong;
		tmp = rect53X;
		// The 11 by 6 boxes on the top edges of the two 92-tall bands.
		rect53X = rect52X;
		rect52X = tmp;
		tmp = rect53Y;
		rect53Y = rect52Y;
		rect52Y = tmp;
		tmp = rect53Width;
		rect53Width = rect52Width;
		rect52Width = tmp;
		tmp = rect53Height;
		rect53Height = rect52Height;
		rect52Height = tmp;
		tmpLong = rect53;
		rect53 = rect52;
		rect52 = tmpLong;
		tmp = rect54X;
		// The 59-tall bands that rect33, rect57, rect56 and rect88 were cut from.
		rect54X = rect38X;
		rect38X = tmp;
		tmp = rect54Y;
		rect54Y = rect38Y;
		rect38Y = tmp;
		tmp = rect54Width;
		rect54Width = rect38Width;
		rect38Width = tmp;
		tmp = rect54Height;
		rect54Height = rect38Height;
		rect38Height = tmp;
		tmpLong = rect54;
		rect54 = rect38;
		rect38 = tmpLong;
		tmp = rect55X;
		// The padded areas inside the two top bars, 230 by 15 against 302 by 14.
		rect55X = rect68X;
		rect68X = tmp;
		tmp = rect55Y;
		rect55Y = rect68Y;
		rect68Y = tmp;
		tmp = rect55Width;
		rect55Width = rect68Width;
		rect68Width = tmp;
		tmp = rect55Height;
		rect55Height = rect68Height;
		rect68Height = tmp;
		tmpLong = rect55;
		rect55 = rect68;
		rect68 = tmpLong;
		tmp = rect58X;
		// The top bars themselves: 17 tall and screen width against 15 tall and one pixel wider
		// than the rotated width.
		rect58X = rect26X;
		rect26X = tmp;
		tmp = rect58Y;
		rect58Y = rect26Y;
		rect26Y = tmp;
		tmp = rect58Width;
		rect58Width = rect26Width;
		rect26Width = tmp;
		tmp = rect58Height;
		rect58Height = rect26Height;
		rect26Height = tmp;
		tmpLong = rect58;
		rect58 = rect26;
		rect26 = tmpLong;
		tmp = rect59X;
		// The areas that the boxes above and below rect59 were positioned against.
		rect59X = rect48X;
		rect48X = tmp;
		tmp = rect59Y;
		rect59Y = rect48Y;
		rect48Y = tmp;
		tmp = rect59Width;
		rect59Width = rect48Width;
		rect48Width = tmp;
		tmp = rect59Height;
		rect59Height = rect48Height;
		rect48Height = tmp;
		tmpLong = rect59;
		rect59 = rect48;
		rect48 = tmpLong;
		tmp = rect60X;
		// The 11-wide boxes near the bottoms of the two 92-tall bands, 7 tall against 6.
		rect60X = rect3X;
		rect3X = tmp;
		tmp = rect60Y;
		rect60Y = rect3Y;
		rect3Y = tmp;
		tmp = rect60Width;
		rect60Width = rect3Width;
		rect3Width = tmp;
		tmp = rect60Height;
		rect60Height = rect3Height;
		rect3Height = tmp;
		tmpLong = rect60;
		rect60 = rect3;
		rect3 = tmpLong;
		tmp = rect62X;
		// The inset inner areas of the 92-tall bands: (25, 188, 195, 69) against (25, 124, 275,
		// 74).
		rect62X = rect64X;
		rect64X = tmp;
		tmp = rect62Y;
		rect62Y = rect64Y;
		rect64Y = tmp;
		tmp = rect62Width;
		rect62Width = rect64Width;
		rect64Width = tmp;
		tmp = rect62Height;
		rect62Height = rect64Height;
		rect64Height = tmp;
		tmpLong = rect62;
		rect62 = rect64;
		rect64 = tmpLong;
		tmp = rect63X;
		// The right-hand 86 by 134 boxes, at X 150 against 226.
		rect63X = rect90X;
		rect90X = tmp;
		tmp = rect63Y;
		rect63Y = rect90Y;
		rect90Y = tmp;
		tmp = rect63Width;
		rect63Width = rect90Width;
		rect90Width = tmp;
		tmp = rect63Height;
		rect63Height = rect90Height;
		rect90Height = tmp;
		tmpLong = rect63;
		rect63 = rect90;
		rect90 = tmpLong;
		tmp = rect65X;
		// The left-hand 86 by 134 boxes, at X 4 against 8.
		rect65X = rect2X;
		rect2X = tmp;
		tmp = rect65Y;
		rect65Y = rect2Y;
		rect2Y = tmp;
		tmp = rect65Width;
		rect65Width = rect2Width;
		rect2Width = tmp;
		tmp = rect65Height;
		rect65Height = rect2Height;
		rect2Height = tmp;
		tmpLong = rect65;
		rect65 = rect2;
		rect2 = tmpLong;
		tmp = rect69X;
		// The 26-tall strips: 217 wide on the screen against 276 rotated.
		rect69X = rect17X;
		rect17X = tmp;
		tmp = rect69Y;
		rect69Y = rect17Y;
		rect17Y = tmp;
		tmp = rect69Width;
		rect69Width = rect17Width;
		rect17Width = tmp;
		tmp = rect69Height;
		rect69Height = rect17Height;
		rect17Height = tmp;
		tmpLong = rect69;
		rect69 = rect17;
		rect17 = tmpLong;
		tmp = rect73X;
		// The inset parts of the bottom strips, 231 by 14 against 311 by 14.
		rect73X = rect84X;
		rect84X = tmp;
		tmp = rect73Y;
		rect73Y = rect84Y;
		rect84Y = tmp;
		tmp = rect73Width;
		rect73Width = rect84Width;
		rect84Width = tmp;
		tmp = rect73Height;
		rect73Height = rect84Height;
		rect84Height = tmp;
		tmpLong = rect73;
		rect73 = rect84;
		rect84 = tmpLong;
		tmp = rect75X;
		// The right-anchored 163 by 71 boxes, at (54, 89) against (134, 49).
		rect75X = rect76X;
		rect76X = tmp;
		tmp = rect75Y;
		rect75Y = rect76Y;
		rect76Y = tmp;
		tmp = rect75Width;
		rect75Width = rect76Width;
		rect76Width = tmp;
		tmp = rect75Height;
		rect75Height = rect76Height;
		rect76Height = tmp;
		tmpLong = rect75;
		rect75 = rect76;
		rect76 = tmpLong;
		tmp = rect78X;
		// The 59 by 41 boxes 20 below the top, at X 90 against 130.
		rect78X = rect46X;
		rect46X = tmp;
		tmp = rect78Y;
		rect78Y = rect46Y;
		rect46Y = tmp;
		tmp = rect78Width;
		rect78Width = rect46Width;
		rect46Width = tmp;
		tmp = rect78Height;
		rect78Height = rect46Height;
		rect46Height = tmp;
		tmpLong = rect78;
		rect78 = rect46;
		rect46 = tmpLong;
		tmp = rect79X;
		// The 26-tall strips, 232 wide at Y 234 against 238 wide at Y 177.
		rect79X = rect66X;
		rect66X = tmp;
		tmp = rect79Y;
		rect79Y = rect66Y;
		rect66Y = tmp;
		tmp = rect79Width;
		rect79Width = rect66Width;
		rect66Width = tmp;
		tmp = rect79Height;
		rect79Height = rect66Height;
		rect66Height = tmp;
		tmpLong = rect79;
		rect79 = rect66;
		rect66 = tmpLong;
		tmp = rect82X;
		// The 26-tall strips, 196 wide at Y 184 against 276 wide at Y 121.
		rect82X = rect71X;
		rect71X = tmp;
		tmp = rect82Y;
		rect82Y = rect71Y;
		rect71Y = tmp;
		tmp = rect82Width;
		rect82Width = rect71Width;
		rect71Width = tmp;
		tmp = rect82Height;
		rect82Height = rect71Height;
		rect71Height = tmp;
		tmpLong = rect82;
		rect82 = rect71;
		rect71 = tmpLong;
		tmp = rect85X;
		// The two roots. After this exchange, rect85 holds the full area in the Screen dimensions
		// set at the top of this method.
		rect85X = rect67X;
		rect67X = tmp;
		tmp = rect85Y;
		rect85Y = rect67Y;
		rect67Y = tmp;
		tmp = rect85Width;
		rect85Width = rect67Width;
		rect67Width = tmp;
		tmp = rect85Height;
		rect85Height = rect67Height;
		rect67Height = tmp;
		tmpLong = rect85;
		rect85 = rect67;
		rect67 = tmpLong;
		tmp = rect86X;
		// The 11 by 6 boxes, one below rect59 at Y 289 and one near the rotated bottom at Y 213.
		rect86X = rect87X;
		rect87X = tmp;
		tmp = rect86Y;
		rect86Y = rect87Y;
		rect87Y = tmp;
		tmp = rect86Width;
		rect86Width = rect87Width;
		rect87Width = tmp;
		tmp = rect86Height;
		rect86Height = rect87Height;
		rect87Height = tmp;
		tmpLong = rect86;
		rect86 = rect87;
		rect87 = tmpLong;
		tmp = rect88X;
		// The left-hand areas of the 59-tall bands, 139 by 47 against 213 by 46.
		rect88X = rect56X;
		rect56X = tmp;
		tmp = rect88Y;
		rect88Y = rect56Y;
		rect56Y = tmp;
		tmp = rect88Width;
		rect88Width = rect56Width;
		rect56Width = tmp;
		tmp = rect88Height;
		rect88Height = rect56Height;
		rect56Height = tmp;
		tmpLong = rect88;
		rect88 = rect56;
		rect56 = tmpLong;
		tmp = rect89X;
		// The boxes 20 below the top: 194 by 139 on the screen against 186 by 95 rotated.
		rect89X = rect30X;
		rect30X = tmp;
		tmp = rect89Y;
		rect89Y = rect30Y;
		rect30Y = tmp;
		tmp = rect89Width;
		rect89Width = rect30Width;
		rect30Width = tmp;
		tmp = rect89Height;
		rect89Height = rect30Height;
		rect30Height = tmp;
		tmpLong = rect89;
		rect89 = rect30;
		rect30 = tmpLong;
		// Toggle the orientation flag
		swapped = !swapped;
	}

}

/*
 * Draws a metronome's screen on a MIDP canvas and turns key presses and touch swipes into calls on
 * the Metronome controller. paint reads the controller's state on every call and marks the layout
 * dirty when the mode, concert-A, visual or one-beat-bar state changes. It rebuilds keyBounds and
 * hit regions when they are empty, then draws either a keypad grid or a header, a beat display and
 * a column of adjustable rows. Focus codes from 0x7F00 up name rows and their side buttons;
 * handleKey maps these codes, game actions and touches onto keypad digits, then onto controller
 * calls, and ends with setMode. The beat pattern and the beat animation are static, so every
 * instance shares them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.Backdrop;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MetronomeScreen extends ScreenCanvas {

	/// focus key codes: a row id, or'ed with kFocusIncrease / kFocusDecrease for the buttons at its sides
	private static final int kFocusKeysStart = 0x7F00;
	private static final int kFocusIncrease = 1;
	private static final int kFocusDecrease = 2;
	/**
	 * Row ids keep their two low bits clear, so OR-ing in kFocusIncrease or kFocusDecrease gives a
	 * distinct code per side button, e.g. 0x7F04 | 2 = 0x7F06 for the tempo decrease button, and
	 * masking with 0x7FFC recovers the row.
	 */
	private static final int kFocusKeyTempo = 0x7F04;
	private static final int kFocusKeyBeats = 0x7F08;
	private static final int kFocusKeyVolume = 0x7F10;
	private static final int kFocusKeyDetect = 0x7F20;
	/**
	 * Lies just below kFocusKeysStart, so handleKey's range test skips it and a separate branch
	 * maps it to KEY_NUM5.
	 */
	private static final int kFocusKeyBackground = 0x7EFF;

	private static int instanceCount = 0;
	private int paintCount = 0;

	private static Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * layoutButtons tries these in order, largest first, and keeps the first that fits the row
	 * height and width.
	 */
	private static Font[] fontChoices = { bigFont, boldFont, smallBoldFont, smallFont };

	/**
	 * Maps each Font to its own Hashtable of string to Integer width; measureText fills it.
	 */
	private Hashtable widthCache;
	/**
	 * Caches getKeyName results per Integer key code, so drawKeypad asks the platform for each key
	 * name only once.
	 */
	private Hashtable keyNameCache;

	public final String toString () {	return super.toString();	}

	private static int whiteColor = 0xFFFFFF;
	private static int infoColor = 0xCCCCFF;
	private static int redColor = 0xFF0000;
	private static String backgroundPath = "/images/blackBack.png";
	private int backColor = 0xFFFFFF;
	/**
	 * Colours cycle per additive group in drawBeats; group i takes entry i modulo 4.
	 */
	static final int[] beatColors = new int[] { 0x4040B0, 0xB04040, 0x9999FF, 0xFF9999 };

	private int savedColor;
	private Font savedFont;

	private Metronome controller;
	
	private Image musicIcon = null;
	private Image spareIcon = null;
	private Image metronomeIcon = null;
	private Image decreaseIcon = null;
	private Image increaseIcon = null;
	private Image beatDetectIcon = null;

	private static Backdrop background = null;

	private int lastMode = -1;
	private String statusText = null;

	private int width, height, halfHeight, headerHeight;
	public static int initialWidth = 64;
	public static int initialHeight = 60;
	private int keyWidth, keyHeight;
	private int keyGap = 3;
	private Image scaledMusicIcon = null;
	private int buttonWidth;
	/**
	 * Integer key code to MessageLoader bounds; an empty table makes the next paint lay out again.
	 */
	private Hashtable keyBounds;
	private static final int[] tempoIncrements = { 1, 2, 3 };
	/**
	 * Static, so the step chosen on the keypad screen carries over to later instances; it indexes
	 * tempoIncrements and also sets how many '-' and '+' marks the keypad shows.
	 */
	private static int tempoIncrementIndex = 1; 
	private static final int[] pitchSteps = { 1, 10, 50, 100 };
	/**
	 * Index into pitchSteps, starting at 50; KEY_NUM2 cycles it in concert-A mode.
	 */
	private int pitchStepIndex = 2;
	/**
	 * Snapshot taken in paint; handleKey and isKeyEnabled read this copy rather than asking the
	 * controller again.
	 */
	private boolean lastConcertAState;
	private static BeatPattern beatPattern;
	private static BeatGraphRenderer animation;
	private String demoName;
	private int demoPercent;
	private Font currentFont;
	private int volumeTextWidth = 0;
	private boolean lastVisualMode;
	/**
	 * Top of the control rows: just below the beat area in visual or concert-A mode, otherwise
	 * just below the header.
	 */
	private int contentTop;
	/**
	 * Mirrors controller.isOneBeatBar(); when set, the beat area takes the full height and no
	 * button rows are drawn.
	 */
	private boolean compactLayout = false;
	/**
	 * Row ids in display order, rebuilt by layoutButtons; moveFocus cycles through them.
	 */
	private int[] buttonIds;
	private int focusedKey = -1;
	/**
	 * Set by state changes, invalidateLayout, currentMode and setDemo; paint clears it after
	 * dropping keyBounds and the tracks.
	 */
	private boolean dirty;

	public MetronomeScreen (Metronome controller) {
		super();
		instanceCount++;
		setTitle("Metronome");

		this.controller = controller;

		// Clears any static animation left by an earlier instance.
		stopAnimation();
		buttonWidth = 72;
		lastVisualMode = false;

		widthCache = new Hashtable();
		keyNameCache = new Hashtable();
	}
	
	protected final void sizeChanged (int w, int h) {
		// The layout depends on width and height, so a resize forces a full rebuild on the next
		// paint.
		invalidateLayout();
	}

	static {
		// pre-load
		smallFont.getHeight();
	}
	
    protected final void paint(Graphics g) {
		// All later drawing depends on these four controller flags being compared with the cached
		// copies first.
		paintCount++;

		int detectedTempo = controller.getDetectedTempo();
		boolean isConcertAOn = controller.isConcertAActive();
		boolean isVisualMode = controller.isVisualMode();
		boolean isOneBeatBar = controller.isOneBeatBar();

		if (isConcertAOn != lastConcertAState) {
			lastConcertAState = isConcertAOn;
			dirty = true;
		}
		if (lastVisualMode != isVisualMode) {
			lastVisualMode = isVisualMode;
			dirty = true;
		}

		if (compactLayout != isOneBeatBar) {
			compactLayout = isOneBeatBar;
			dirty = true;
		}

		// Read before the dirty test, since a mode change marks the layout dirty.
		boolean isKeypad = (currentMode() == 1);

		// A fresh Hashtable leaves keyBounds empty, which triggers the layout block below;
		// resetTracks drops the old hit regions so layoutButtons will add new ones.
		if (dirty) {
			keyBounds = new Hashtable();
			resetTracks();
			dirty = false;
		}

		if (keyBounds == null) {
			keyBounds = new Hashtable();
		}

		if (keyBounds.isEmpty()) { // certainly at first paint, and after every layout change
		
			boolean hasPointer = hasPointerEvents();
	
			width = getWidth();
			height = getHeight();
	
			// In compact layout the beat display uses the whole screen, so halfHeight equals
			// height.
			halfHeight = height / 2;
			if (compactLayout) {
				halfHeight = height;
			}
			g.setGrayScale(64);
			savedColor = g.getColor();
			savedFont = smallFont;

			// Icons load only once; later layouts reuse them.
			if (musicIcon == null) {
				musicIcon = Metronome.loadImage("/images/music.gif");
			}
			if (metronomeIcon == null) {
				metronomeIcon = Metronome.loadImage("/images/metronomeIcon.png");
			}
	
			if (decreaseIcon == null) {
				decreaseIcon = Metronome.loadImage(hasPointer ? "/images/minus.png" : "/images/decrease.png");
				increaseIcon = Metronome.loadImage(hasPointer ? "/images/plus.png" : "/images/increase.png");
				beatDetectIcon = Metronome.loadImage("/images/beatDetect.png");
				// Without a pointer the arrow image sets the button width, replacing the default
				// of 72.
				if (!hasPointerEvents() && (decreaseIcon != null)) {
					buttonWidth = decreaseIcon.getWidth();
				}
			}
	
			Image backgroundImg;
			if ((background == null) && ((backgroundImg = Metronome.loadImage(backgroundPath)) != null)) {
				background = new Backdrop(backgroundImg, 10, 10);
			}

			// The header is the icon height or, if larger, 20 plus half the icon width, plus 5% of
			// the screen height; with a 40x40 icon on a 320-high screen: max(40, 5+20+15) + 16 =
			// 56.
			headerHeight = 0;
			int headerWidth = 5;
			if (metronomeIcon != null) {
				headerHeight = metronomeIcon.getHeight();
				headerWidth += (metronomeIcon.getWidth() / 2);
			}
			int minHeaderWidth = headerWidth + 15;
			if (minHeaderWidth > headerHeight) {
				headerHeight = minHeaderWidth;
			}
			headerHeight += 5 * height / 100;
			
			if (isVisualMode || isConcertAOn) {
				contentTop = halfHeight + 10;
			} else {
				contentTop = headerHeight;
			}
	
			if (isKeypad) {
				// Gap is a fifth of the smaller cell side, clamped to 2..10; on 240x320 the cells
				// are 60x64, 60/5 = 12 is clamped to 10, and the keys become 50x54.
				keyGap = Math.min(width / 4, height / 5) / 5;
				keyGap = Math.min(10, keyGap);
				keyGap = Math.max(2, keyGap);
				keyWidth = width / 4 - keyGap;
				keyHeight = height / 5 - keyGap;
	
				int kW = width / 4;
				int kH = height / 5;
	
				// Keys fill three of four columns and four of five rows; with the numbers above,
				// '1' sits at (35,37) and '#' at (155,229).
				int gapHalf = (kW + keyGap) / 2;
				int gapVertHalf = (kH + keyGap) / 2;
	
				putKeyBounds(new Integer('1'), gapHalf + 0 * kW, gapVertHalf + 0 * kH);
				putKeyBounds(new Integer('2'), gapHalf + 1 * kW, gapVertHalf + 0 * kH);
				putKeyBounds(new Integer('3'), gapHalf + 2 * kW, gapVertHalf + 0 * kH);
				putKeyBounds(new Integer('4'), gapHalf + 0 * kW, gapVertHalf + 1 * kH);
				putKeyBounds(new Integer('5'), gapHalf + 1 * kW, gapVertHalf + 1 * kH);
				putKeyBounds(new Integer('6'), gapHalf + 2 * kW, gapVertHalf + 1 * kH);
				putKeyBounds(new Integer('7'), gapHalf + 0 * kW, gapVertHalf + 2 * kH);
				putKeyBounds(new Integer('8'), gapHalf + 1 * kW, gapVertHalf + 2 * kH);
				putKeyBounds(new Integer('9'), gapHalf + 2 * kW, gapVertHalf + 2 * kH);
				putKeyBounds(new Integer('*'), gapHalf + 0 * kW, gapVertHalf + 3 * kH);
				putKeyBounds(new Integer('0'), gapHalf + 1 * kW, gapVertHalf + 3 * kH);
				putKeyBounds(new Integer('#'), gapHalf + 2 * kW, gapVertHalf + 3 * kH);
			} else {                        
				layoutButtons(g);
			}
		}

		int halfH = height / 2;
		// The animation was built for the old half height, so it is discarded and ensureAnimation
		// can build a new one.
		if (animation != null && halfH != animation.getHeight()) {
			stopAnimation();
		}
	
		int midW = width / 2;
		int midH = height / 2;

		if (controller.isActive()) {
			// In the background only the backdrop is drawn, unless a demo is running.
			if (controller.isInBackground()) {
				if (!controller.isDemoRunning()) {
					drawBackground(g);
					return;
				}
			}

			if (isKeypad) {
				stopAnimation();

				// flat with no graphic
				clearScreen(g, 3);
				drawKeypad(g);

				// One hit region covers the whole screen, with Integer.MAX_VALUE as its key id;
				// handleKey treats that id as leaving keypad mode.
				addTrack(Integer.MAX_VALUE, 0, 0, width, height);
				return;
			}

			boolean paintControls = false;
			// True only when the clip reaches below contentTop, so a top-half repaint from
			// flushTempo skips the controls.
			if (g.getClipY() + g.getClipHeight() > contentTop) paintControls = true;

			drawBackground(g);

			String infoText = null;
			Font infoFont = bigFont;
			int iconY;

			if (statusText != null) infoText = statusText;

			if (isVisualMode && (detectedTempo == 0)) {
				if (!controller.isPlaying()) {
					infoText = "Stopped";
				}
				iconY = midH + midH / 2;

				// Shows a text panel in place of the beat bars when the condition holds, for
				// example while a tempo change is pending or status text is set.
				if (controller.isTempoPending() || controller.isRecentlyChanged() ||
						(infoText != null) ||
						((beatPattern != null) && beatPattern.isTuplet()) &&
							(animation == null)) {

					if (infoText == null) {
						infoText = "Displaying\nBeats";
					} else if (infoText.length() > 30) {
						infoFont = smallFont;
					}

					drawFrame(g, width - 20, halfHeight - 20, backColor, true);
					drawBrand(g, width - 10 - 5, 14);
					// infoText is cleared after this so the white text step below does not draw it
					// a second time.
					drawCenteredText(g, infoFont, width / 2, halfHeight / 2, 0x000066, 0x000066, infoText, null);
					infoText = null;

				} else {
					drawBeats(g, paintControls);
				}
			} else {
				drawBeatIndicator(g);
				iconY = midH;
			}

			if (g.getClipY() + g.getClipHeight() > contentTop) {
				if (infoText != null) {
					drawCenteredText(g, infoFont, midW, iconY, whiteColor, whiteColor, infoText, null);
				} else {
					String tstr = null;
					Font font = bigFont;
					// detectedTempo is -1 while detection runs and a positive BPM once found; only
					// the detect row is shown with it.
					if (detectedTempo != 0) {
						if (detectedTempo == -1) {
							tstr = "Detecting\nTempo";
						} else {
							tstr = "Detected\nTempo: " + detectedTempo;
						}
						iconY = midH;
						int[] keys = new int[] { kFocusKeyDetect };
						drawButtonRow(g, keys);
					} else if (!compactLayout) {
						drawButtonRow(g, buttonIds);
					}

					if (tstr != null) {
						drawCenteredText(g, font, midW, iconY, whiteColor, whiteColor, tstr, null);
					}
				}

				if (controller.isDemoRunning()) {
					String demoStr = "Demo - " + demoName;
					g.setFont(smallFont);
					// The demo box is at least half the screen wide; its lower half is a progress
					// bar filled to demoPercent.
					int tw = Math.max(smallFont.stringWidth(demoStr), width / 2);
					int th = smallFont.getHeight() << 1;
					int y = height - th - 10;
					drawFramedRect(g, 10, y, tw, th, backColor, true, 1, 0xCCCCFF, 5);
					g.setColor(0x000066);
					g.drawString(demoStr, 10, y, Graphics.TOP | Graphics.LEFT);
					y += th / 2;
					g.setColor(0x000066);
					g.fillRect(10 + 2, y + 2, tw * demoPercent / 100 - 3, th / 2 - 3);
					g.setColor(0xCCCCFF);
					g.drawRect(10, y, tw, th / 2);
				}
			}
			return;
		}

		drawBackground(g);
    }
    
    /**
     * Fills the top region with beat bars, a single flashing frame, or output from the shared
     * animation when one exists.
     */
    private void drawBeats (Graphics g, boolean paintControls) {
		int regionWidth = this.width - 20;
		int regionHeight = this.halfHeight - 20;

		if (animation != null) {
			animation.paint(g, paintControls);
			return;
		}

		// Without a custom pattern, the beat count comes from getBeatPatternIndex and all bars
		// share one colour.
		int numBeats = controller.getBeatPatternIndex();
		int whichBeat = controller.getBeatInBar();
		int selectedIdx = 0;
		int[] grouping = null;
		int[] beatColVec;
		BeatPattern pattern;
		if ((pattern = controller.getCustomPattern()) != null) {
			numBeats = pattern.getTotal();
			int[] additive;
			if ((additive = pattern.getAdditiveBeats()) == null) {
				return;
			}
			beatColVec = new int[numBeats];
			grouping = new int[numBeats];
			int beat = 0;
			// Expands additive groups into per-beat colours and positions in the group; {3,2}
			// gives grouping [1,2,3,1,2], with colour 0 for the first three beats and colour 1 for
			// the last two.
			for (int i = 0; i < additive.length; i++) {
				int color = beatColors[i % beatColors.length];
				for (int j = 0; j < additive[i]; j++) {
					beatColVec[beat] = color;
					grouping[beat] = j + 1;
					beat++;
				}
			}
		} else {
			beatColVec = new int[] { beatColors[0] };
		}

		// A count below 2 becomes a single beat; the frame alternates white and dark on even and
		// odd whichBeat and shows the beat number once it is above 0.
		if (numBeats < 2) {
			numBeats = 1;
		} else {
			selectedIdx = whichBeat % numBeats;
		}
		if (numBeats == 1) {
			boolean onBeat = (whichBeat % 2) == 0;
			drawFrame(g, regionWidth, regionHeight, onBeat ? 0xFFFFFF : 0x000066, true);
			g.setColor(onBeat ? 0x000066 : 0xFFFFFF);
			if (whichBeat > 0) {
				g.setFont(bigFont);
				g.drawString("" + whichBeat, this.width / 2, regionHeight / 2 + 10, Graphics.HCENTER | Graphics.BASELINE);
			}
			return;
		}
		drawFrame(g, regionWidth, regionHeight, backColor, true);
		drawBeatBars(g, 0, 0, this.width, this.halfHeight, numBeats, selectedIdx, beatColVec, grouping);
	}

    /**
     * Draws one bar per beat; the selected bar rises to the top and the rest stay short in a
     * lighter colour.
     */
    private void drawBeatBars (Graphics g, int x, int y, int width, int height, int numBeats, int selectedIdx,
    		int[] beatColors, int[] grouping) {
		// horizontal positions are kept in tenths of a pixel
		int visWidth = width - 20;
		int visHeight = height - 10;
		// For 240 wide and 4 beats: visWidth 220, barUnit 2200/7 = 314, barGap 628 (62.8 px),
		// barWidth min(32,25) = 25, xStart 10+(220-213)/2 = 13.
		int barUnit = visWidth * 10 / (2 * numBeats - 1);
		int barGap = barUnit * 2;
		int halfGap = (barGap / 2) + 1;
		int barMinWidth = (halfGap + 5) / 10;
		if (barMinWidth <= 0) barMinWidth = 1;
		int barWidth = Math.min(barMinWidth, 25);
		int barHeight = visHeight * 7 / 8;

		int xStart = 10 + (visWidth - ((barGap * (numBeats - 1)) / 10 + barWidth)) / 2;
		int px = xStart * 10;
		int selectedTop = 10;
		boolean counterIn = true;
		// If the beat number does not fit inside a bar, only the selected bar is numbered and its
		// top is lowered by one big-font height to make room for the number above it.
		if (smallFont.stringWidth("" + numBeats) > barWidth - 2) {
			counterIn = false;
			selectedTop = 10 + bigFont.getHeight();
		}
	
		g.setFont(smallFont);
		for (int idx = 0; idx < numBeats; idx++) {
			boolean selected = (idx == selectedIdx);
			int barTop = (selected ? selectedTop : barHeight);
			// Rounds the tenth-pixel position to whole pixels; 758 becomes 76 for the second bar
			// in the example above.
			int x1 = (px + 5) / 10;
			g.setColor(backColor);
			g.fillRect(x1, 10, barWidth, barTop - 10);
			// The parameter hides the static table; indexes past its end fall back to entry 0.
			int col = beatColors[idx >= beatColors.length ? 0 : idx];
			// OR-ing with 0xCCCCCC lightens the colour for bars that are not selected.
			int colLo = col | 0xCCCCCC;
			g.setColor(selected ? col : colLo);
			g.fillRect(x1, barTop, barWidth, visHeight - barTop);
			String text = null;
			int foreCol = 0; 
			if (counterIn || selected) {
				text = ("" + (grouping == null ? idx + 1 : grouping[idx]));
				foreCol = counterIn ? (selected ? backColor : colLo) : col;
			}
			if (text != null) {
				g.setColor(foreCol);
				g.drawString(text, x1 + (barWidth >> 1), 10, Graphics.TOP | Graphics.HCENTER);
			}
			px += barGap;
		}
	}

	public final void drawFrame (Graphics g, int width, int height, int bgColor, boolean isFilled) {
        // Always frames at (7,7) with a 2-pixel bevel and no margin, growing the given size by 6.
        drawFramedRect(g, 7, 7, width + 6, height + 6, bgColor, true, 2, 0, 0);
    }                               

    public final void flush () {
		repaint();
		// serviceRepaints blocks until the pending paint has run, so the screen is current when
		// this returns.
		serviceRepaints();
	}
	
	public final void flushTempo () {
		// Only the top half is repainted on a tick, unless the layout is compact or the animation
		// has not drawn yet; in those cases the whole screen is repainted.
		boolean flushAll = compactLayout;

		if ((animation != null) && !animation.isDrawn()) {
			flushAll = true;
    	}

		if (flushAll) {
			repaint();
		} else {
			repaint(0, 0, width, height / 2);
    	}

		serviceRepaints();
	}

	public final void repaintRegion (int x, int y, int wi, int he) {
		repaint(x, 10, wi, he);
		serviceRepaints();
	}

	public final void invalidateLayout () {
		// The layout is rebuilt on the next paint, not here.
		dirty = true;
		stopAnimation();

		repaint();
	}

	public final void setBeatPattern (BeatPattern pattern) {
		// The static pattern is shared; replacing it drops the animation so ensureAnimation builds
		// one for the new pattern.
		if (pattern != beatPattern) {
			stopAnimation();
			beatPattern = pattern;
		}
	}

	private static void stopAnimation () {
		if (animation != null) {
			animation.stop();
			animation = null;
		}
	}

	/**
	 * Returns true when there is nothing to time: no size, keypad mode, or no animation yet; it
	 * builds an animation only for tuplet patterns, then reports animation.isOnTime() on later
	 * calls.
	 */
	public final boolean ensureAnimation () {
		int height = getHeight() / 2;
		if (getWidth() == 0 || height == 0) {
			return true;
		}

		if (currentMode() == 1) {
			return true;
		}

		if (animation == null) {
			if ((beatPattern != null) && beatPattern.isTuplet()) {
				animation = new BeatGraphRenderer(this, beatPattern, controller.getTempo(), height);
			}
			return true;
		}
		return animation.isOnTime();
	}

	private void putKeyBounds (Integer key, int x, int y) {
		// Every keypad key gets the same keyWidth x keyHeight box, keyed by its character code.
		MessageLoader rect = new MessageLoader(x, y, keyWidth, keyHeight);
		keyBounds.put(key, rect);
	}

	private void drawKeypad (Graphics g) {
		boolean isDemo = controller.isDemoRunning();

		if (height > 116) {
			g.setFont(smallBoldFont);
			g.setColor(0xFF);
			g.drawString("Keypad Menu", 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		StringBuffer leftBuf = new StringBuffer("   ");
		StringBuffer rightBuf = new StringBuffer("   ");
		// tempoIncrementIndex 1 gives "-- " and "++ " in the step labels.
		for (int i = 0; i <= tempoIncrementIndex; i++) {
			leftBuf.setCharAt(i, '-');
			rightBuf.setCharAt(i, '+');
		}

		String pitchStepText = "" + pitchSteps[pitchStepIndex];
		int pitch = controller.getPitch();

		if (scaledMusicIcon == null && musicIcon != null) scaledMusicIcon = scaleImage(keyWidth - 2, keyHeight - 2, musicIcon);

		g.setFont(bigFont);
		int labelWidth = measureText(bigFont, "5") + 2;
		int labelHeight = bigFont.getHeight();
  
		// Hashtable order is unspecified, so keys are drawn in no fixed order; each one draws only
		// inside its own box.
		Enumeration keyEnum = keyBounds.keys();
		while (keyEnum.hasMoreElements()) {
			Integer keyObj = (Integer)keyEnum.nextElement();

			MessageLoader rect = (MessageLoader)keyBounds.get(keyObj);
			int x = rect.left;
			int y = rect.top;
			int w = rect.width;
			int h = rect.height;
			int labelX = x + 1;
			int labelY = y + 1;
			int foreCol = 0xFFFFFF;
			int backCol = 0xCCCCFF;

			g.setColor(backCol);

			if (scaledMusicIcon != null) {
				g.drawRect(x, y, w, h);
				g.drawImage(scaledMusicIcon, x + w / 2, y + h / 2, Graphics.VCENTER | Graphics.HCENTER);
				foreCol = 0xCCCCFF;
				g.setColor(0xFFFFFF);
				g.fillRect(labelX, labelY, labelWidth, labelHeight);
			} else {
				g.fillRect(x, y, w, keyHeight);
			}
			int keyIndex = keyObj.intValue();

			// Disabled keys get no hit region, so touches on them do nothing.
			if (isKeyEnabled(keyIndex)) {
				addTrack(keyIndex, (x + g.getTranslateX()), y + g.getTranslateY(), w, h);
			}

			g.setColor(foreCol);

			g.setFont(bigFont);

			String keyStr;
			switch (keyIndex) {
				case '#' : keyStr = "#"; break;
				case '*' : keyStr = "*"; break;
				default :
					keyStr = (String) keyNameCache.get(keyObj);
					if (keyStr == null) {
						keyStr = getKeyName(keyIndex);
						keyNameCache.put(keyObj, keyStr);
					}
					if (keyStr == null) {
						keyStr = "";
					} else if (keyStr.toLowerCase().startsWith("num")) {
						keyStr = keyStr.substring(3);
					}
			}

			g.drawString(keyStr, labelX + labelWidth / 2, labelY, Graphics.HCENTER | Graphics.TOP);
		} // each key

		if (!isDemo) {
			// pitch equal to Integer.MIN_VALUE means no pitch is available, and the keys then show
			// tempo controls instead.
			if (Metronome.MMAPI_AVAILABLE && lastConcertAState && (pitch != Integer.MIN_VALUE)) {
				drawKeyText(g, '1', ("- " + pitchStepText), false);
				drawKeyTextWithValue(g, '2', "Pitch Adj", new Integer(pitch), false);
				drawKeyText(g, '3', ("+ " + pitchStepText), false);
			} else {
				drawKeyText(g, '1', leftBuf.toString(), false);
				drawKeyTextWithValue(g, '2', "Tempo", new Integer(controller.getTempo()), false);
				drawKeyText(g, '3', rightBuf.toString(), false);
			}
		}

		// Empty text makes drawKeyTextWithValue draw icons: a red disc on 5 and volume ramps on 4
		// and 6.
		drawKeyText(g, '4', "", false);
		drawKeyText(g, '5', "", false);
		drawKeyText(g, '6', "", false);

		if (!isDemo) {
			drawKeyText(g, '7', "-", false);
			drawKeyTextWithValue(g, '8', "Beats", controller.getBeatPatternText(), false);
			drawKeyText(g, '9', "+", false);
			drawKeyText(g, '0', "Detect Tempo", false);
		}
	}

	private void drawKeyText (Graphics g, int key, String text, boolean highlight) {
		drawKeyTextWithValue(g, key, text, null, false);
	}
	
	/**
	 * Picks a font, frames the key while it is pressed, then draws either text or, for empty text,
	 * the key's icon.
	 */
	private void drawKeyTextWithValue (Graphics g, int key, String text, Object value, boolean highlight) {
		MessageLoader rect = (MessageLoader) keyBounds.get(new Integer(key));
		if (rect == null) return;
		int w = rect.width;
		int h = rect.height;
		int x = rect.left + w / 2;
		int y = rect.top + h / 2;
		boolean isEnabled = isKeyEnabled(key);
		int foreCol = 0xFF;
		if (!isEnabled) {
			foreCol = 0x8080FF;
		}
		int fillCol = highlight ? 0xFFFFFF : foreCol;
		Font font = bigFont;
		if (value != null) {
			int twoLineHeight = bigFont.getHeight() << 1;
			// With a value, two lines are needed, so smallBoldFont is used when two big-font lines
			// exceed keyHeight.
			if (twoLineHeight > keyHeight) font = smallBoldFont;  /// pick smallbold if we need to fit two lines, even if value length is short
		} else if (font == bigFont) {
			int textWidth = measureText(bigFont, text);
			// Text longer than 3 characters or wider than the key drops to smallBoldFont.
			if (textWidth > keyWidth - 4 || text.length() > 3) {
				font = smallBoldFont;
			}
		}

		if (key == currentKey) {
			drawFramedRect(g, rect.left, rect.top, w, h, 0xFF, false, 2, 0xFF, 5);
		}
		if (text.length() > 0) {
			drawMultilineText(g, font, x, y, fillCol, foreCol, text, value, null, true, null);
			return;
		}

		int width = w / 2 - 5;
		int height = h / 2 - 5;
		g.setColor(0xFF);

		if (key == KEY_NUM5) {
			int rColor = 0xFF0000;
			if (!isEnabled) {
				rColor = 0xFF8080;
			}
			g.setColor(rColor);
			g.fillArc(x - 8, y - 8, 16, 16, 0, 360);
			g.setColor(0xFF);
			g.drawArc(x - 8, y - 8, 16, 16, 0, 360);
			g.drawArc(x - 8 + 1, y - 8 + 1, 16 - 2, 16 - 2, 0, 360);
			return;
		}
		if ((key == KEY_NUM4) || (key == KEY_NUM6)) {
			// volume keys: sign plus a ramp filled up to the current volume
			int volPc = controller.getVolume();
			char sign = (key == KEY_NUM4) ? '-' : '+';
			int fontHeight = font.getHeight();
			g.setFont(font);
			g.drawString("" + sign, x + keyWidth / 4, rect.top + (h - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
			// Ramp size is min(w/2-5, 2*(h/2-5)); heights snap to multiples of step. With size 40
			// and step 4, column 10 is 40*10/40/4*4 = 8 high.
			int size = Math.min(width, height << 1);
			int startX = x - size;
			int startY = y + size / 2;
			int drawWidth = size;
			int drawHeight = size;
			int step = Math.max(size / 10, 4);
			for (int px = 0; px < drawWidth; px++) {
				int columnHeight = drawHeight * px / drawWidth / step * step;
				int x0 = startX + px;
				// Columns whose position as a percentage of the ramp width exceeds the volume are
				// drawn lighter; at volume 50 on a 40-wide ramp that is column 21 onward.
				if (px * 100 / drawWidth > volPc) {
					g.setColor(0x8080FF);
				} else {
					g.setColor(0xFF);
				}
				g.drawLine(x0, startY, x0, startY - columnHeight);
			}
		}
	}

	public final boolean hasPointerEvents () {
		return super.hasPointerEvents();
	}

	/**
	 * Strings up to 20 characters are cached per font, which suits repeated labels and all-9 digit
	 * strings; longer strings are measured every time.
	 */
	private int measureText (Font font, String text) {
		Integer value = null;
		if (text.length() <= 20) {
			Hashtable table;
			if ((table = (Hashtable) widthCache.get(font)) == null) {
				table = new Hashtable();
				widthCache.put(font, table);
			} else {
				value = (Integer) table.get(text);
			}
			if (value == null) {
				value = new Integer(font.stringWidth(text));
				table.put(text, value);
			}
			return value.intValue();
		}
		return font.stringWidth(text);
	}

	private void layoutButtons (Graphics g) {
		boolean isVisualMode = controller.isVisualMode();
		boolean isConcertALayout = controller.isConcertAActive();
		boolean hasPointer = hasPointerEvents();
		
		// Concert-A shows only the volume row; visual mode drops the volume row.
		if (isConcertALayout) {
			buttonIds = new int[] { kFocusKeyVolume };
     	} else if (isVisualMode) {
     		buttonIds = new int[] {
				kFocusKeyTempo, kFocusKeyBeats, kFocusKeyDetect,
			};
     	} else {
 			buttonIds = new int[] {
				kFocusKeyTempo, kFocusKeyVolume, kFocusKeyBeats, kFocusKeyDetect,
     		};
     	}

		// Focus stays on its row if that row survived the rebuild; a demo forces it onto volume,
		// and otherwise it falls back to the first row.
		boolean newFocusKey = false;
		for (int idx = 0; idx < buttonIds.length; idx++) {
			if (focusedKey == buttonIds[idx]) {
				newFocusKey = true;
				break;
			}
		}
		if (controller.isDemoRunning()) {
			focusedKey = kFocusKeyVolume;
			newFocusKey = true;
		}
		if (!newFocusKey) {
			focusedKey = buttonIds[0];
		}

		int x = width;
		int y = height;

		int top = contentTop;
		int nButtons = buttonIds.length;
		int gap = 10;
		int contentHeight = height - top - gap;
		int rowHeight = contentHeight / nButtons;

     	// Takes the first font that fits the row height and leaves room for "Volume 100" plus two
     	// side buttons with gaps; if none does, the loop ends on the last choice.
     	for (int i = 0; i < fontChoices.length; i++) {
     		currentFont = fontChoices[i];
     		if (currentFont.getHeight() <= rowHeight) {
     			volumeTextWidth = currentFont.stringWidth("Volume 100");
     			if (volumeTextWidth + ((gap + buttonWidth + keyGap) * 2) <= width) {
     				break;
				}
			}
		}

		if (volumeTextWidth == 0) {
	 		volumeTextWidth = currentFont.stringWidth("Volume 100");
		}

		// On a 240-wide screen with a 90-pixel label, keyGap 3 and gap 10: (240-90)/2-13 = 62, so
		// buttonWidth shrinks from 72 to 62 and rowX is 10.
		int buttonGap = (width - volumeTextWidth) / 2 - keyGap - gap;
		if (buttonGap < buttonWidth) {
			buttonWidth = buttonGap;
		}
		int buttonExtra = buttonGap - buttonWidth;
		int rowX = gap + buttonExtra / 2;
		
		TrackList tracks = getTracks();
		if (tracks.size() == 0) {  /// lay out buttons only when there is no track list

     		int keyH = Math.min(buttonWidth, rowHeight - keyGap);

     		for (int i = 0; i < nButtons; i++) {
				int id = buttonIds[i];
				int sideX = rowX;
				int yyy = top;

				// With a pointer, the detect buttons move next to the centred "Detect" label; x
				// and y then mark where the KEY_NUM0 region below starts.
				if (hasPointer && id == kFocusKeyDetect) {
					// the detect icon sits just left of the centred "Detect" label
					x = sideX = (width - currentFont.stringWidth("Detect")) / 2 - buttonWidth - 3;
					y = top;
				}

				// Side buttons are stored in keyBounds for drawing, and their hit regions grow 10
				// pixels left, right and down.
				addKey(g, id | kFocusDecrease, sideX, yyy, buttonWidth, keyH, 10, 0, 10, 10, true);
				addKey(g, id | kFocusIncrease, width - sideX - buttonWidth, yyy, buttonWidth, keyH, 10, 0, 10, 10, true);

     			// The centre region uses the bare row id; it is not stored, so drawButtonRow never
     			// draws it.
     			addKey(g, id, rowX, yyy, width - (rowX * 2), keyH, 0, 0, 0, 10, false);

 				top += rowHeight;
 			}

			if (hasPointer) {
				// With a pointer, a touch in the header area sends kFocusKeyBackground, which
				// handleKey turns into KEY_NUM5.
				addKey(g, kFocusKeyBackground, 0, 0, width, contentTop, 0, 0, 0, 0, false);
				addKey(g, KEY_NUM0, x, y, width - x * 2, height - y, 0, 0, 0, 0, false);
			}

		} // tracks
	}

	/**
	 * The hit region is widened by padLeft and padRight and made taller by padBottom, shifted by
	 * the current translation; its top edge is not padded.
	 */
	private void addKey (Graphics graphics, int key, int x, int y, int w, int h, int padLeft, int padTop, int padRight, int padBottom, boolean storeBounds) {
		if (storeBounds) {
			MessageLoader rect = new MessageLoader(x, y, w, h);
			keyBounds.put(new Integer(key), rect);
		}
		
		addTrack(key, x + graphics.getTranslateX() - padLeft, y + graphics.getTranslateY(), w + padLeft + padRight, h + padBottom);
	}

	private void drawButtonRow (Graphics g, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
 			int id = ids[i];
 			boolean isFocused = false;

			if (id == focusedKey) isFocused = true;

			boolean hasPointer = hasPointerEvents();
			int iconY = -1;

			// Side 0 is decrease and side 1 is increase; the detect row uses the beat-detect icon
			// on both sides.
			for (int side = 0; side < 2; side++) {
				int sideKey;
				Image icon;
				if (side == 0) {
					sideKey = id | kFocusDecrease;
					icon = decreaseIcon;
				} else {
					sideKey = id | kFocusIncrease;
					icon = increaseIcon;
				}
				if (id == kFocusKeyDetect) {
					icon = beatDetectIcon;
				}

				boolean visible = isKeyEnabled(sideKey);
				MessageLoader rect;
				if ((rect = (MessageLoader) keyBounds.get(new Integer(sideKey))) != null) {
					int x = rect.left;
					int y = rect.top;
					int w = rect.width;
					int h = rect.height;
					int centreX = x + w / 2;
					iconY = y + h / 2;
					// Without a pointer, only the focused row shows its arrows.
					if (isFocused || hasPointer) {
						if (visible && icon != null) {
							g.drawImage(icon, centreX, iconY, Graphics.VCENTER | Graphics.HCENTER);
						}

						if (sideKey == currentKey) {
                            drawFramedRect(g, x, y, w, h, 0xFF, false, 2, 0xFF, 5);
						}
					}
				}

			} // each key

			// iconY stays -1 if the row has no stored side bounds, and then no label is drawn.
			if (iconY != -1) {
				int textY = iconY - currentFont.getHeight() / 2;

				String text = null;
				if (id == kFocusKeyTempo) {
					text = ("Tempo ") + controller.getTempo();
				} else if (id == kFocusKeyVolume) {
					text = ("Volume ") + controller.getVolume();
				} else if (id == kFocusKeyDetect) {
					text = ("Detect");
				} else if (id == kFocusKeyBeats) {
					String beatText = controller.getBeatPatternText();
					text = "Beats " + beatText;
					// Beat text that is too wide drops the "Beats " prefix, then gets cut from its
					// end with "..." until it fits volumeTextWidth; if the text has 3 or fewer
					// characters the result is empty.
					if ((beatText.length() > 3) && (currentFont.stringWidth(text) > volumeTextWidth)) {
						text = beatText;
						if (currentFont.stringWidth(text) > volumeTextWidth) {
							String str = "";
							for (int i2 = text.length() - 3; i2 > 0; i2--) {
								str = text.substring(0, i2) + "...";
								if (currentFont.stringWidth(str) <= volumeTextWidth) {
									break;
								}
							}
							text = str;
						}
					}
				}

				if (text != null) {
					// Labels of rows without focus are red; the focused row's label is white.
					int fillColor = 0xFF0000;
					if (isFocused) {
						fillColor = whiteColor;
					}
					g.setColor(fillColor);
					g.setFont(currentFont);
					g.drawString(text, width / 2, textY, Graphics.HCENTER | Graphics.TOP);
				}
			}
     	}
	}

	private boolean isKeyEnabled (int key) {  /// for keyboard focus
		// During a demo only the volume controls (4, 6 and the volume side buttons) stay enabled.
		if (controller.isDemoRunning() && (
				(key != KEY_NUM4) && (key != KEY_NUM6) &&
				(key != (kFocusKeyVolume | kFocusDecrease)) && (key != (kFocusKeyVolume | kFocusIncrease)))) {
			return false;
     	}

     	switch (key) {
     		case KEY_NUM1: case KEY_NUM2: case KEY_NUM3:
     			// Keys 1 to 3 are disabled in concert-A when there is no pitch control (no MMAPI,
     			// or pitch is Integer.MIN_VALUE).
     			if (lastConcertAState && (!Metronome.MMAPI_AVAILABLE || controller.getPitch() == Integer.MIN_VALUE)) return false;
     			break;
     		case KEY_NUM4: case KEY_NUM5: case KEY_NUM6:
     		case kFocusKeyVolume | kFocusIncrease: case kFocusKeyVolume | kFocusDecrease:
     			break;
     		default :
         		// Every other key works only outside concert-A mode.
         		if (!lastConcertAState) return true;
         		return false;
    	}
		return true;
	}

	private void clearScreen (Graphics g, int colorScheme) {
		g.setColor(backColor);
		g.fillRect(0, 0, width, height);
	}

    private void drawBackground (Graphics g) {
    	// A loaded backdrop is stretched over the whole screen; otherwise the area is cleared only
    	// when the clip reaches the controls, and a thin border is drawn.
    	if (background != null) {
        	background.drawNineSlice(g, 0, 0, width, height);
        	return;
    	}
		if (g.getClipY() + g.getClipHeight() > contentTop) clearScreen(g, 3);

		g.setColor(0x000066);
		g.drawRect(1, 1, width - 3, height - 3);
    }
    
    private void drawBeatIndicator (Graphics gr) {
		Image image = metronomeIcon;
		int y = height / 6;
		int iconWidth = 0;

		if (image != null) {
			iconWidth = image.getWidth();
			int iconHeight = image.getHeight();
			y = (iconHeight / 2) + 5;
			gr.drawImage(image, width / 2, y, Graphics.VCENTER | Graphics.HCENTER);
		}

		// x is the icon's left edge, so the arcs sit just outside it on each side.
		int x = (width - iconWidth) / 2;

		if (!controller.isVisualMode()) {
			drawBrand(gr, width - 5, 4);
		}

        if (controller.isPlaying()) {
        	// sound waves either side of the icon
       		gr.setColor(redColor);
			y -= 5;
			int h = 15;
			int w = 10;

			// Three nested pairs of arcs, each 5 pixels wider, 10 taller and 5 higher, drawn twice
			// for a 2-pixel line.
			for (int i = 0; i < 3; i++) {
				gr.drawArc(x + iconWidth + 5, y, w, h, -30, 60);
				gr.drawArc(x + iconWidth + 5, y, w + 1, h, -30, 60);

				gr.drawArc(x - w - 5, y, w, h, 150, 60);
				gr.drawArc(x - w - 1 - 5, y, w + 1, h, 150, 60);

				w += 5;
				h += 10;
				y -= 5;
			}
		}
	}

	private static void drawBrand (Graphics gr, int x, int y) {
		String creator = "Tickwise";
		gr.setFont(smallFont);
		gr.setColor(infoColor);
		// Right-aligned at x, so callers pass the right edge.
		gr.drawString(creator, x, y, Graphics.TOP | Graphics.RIGHT);
	}
    
    /**
     * Grows the box by margin on every side, fills it if asked, then draws either a 1-pixel
     * outline or bevelWidth nested lines; it returns the outer box. For w=100 and margin 5 the
     * fill is 110 wide, starting at x-5.
     */
    private static MessageLoader drawFramedRect (Graphics g, int x, int y, int w, int h, int backCol, boolean isFilled, int bevelWidth, int frameCol, int margin) {

    	int w2 = w + (margin << 1) - 1;
    	int h2 = h + (margin << 1) - 1;
    	int x2 = x - margin, y2 = y - margin;

		g.setColor(backCol);
		if (isFilled) g.fillRect(x2, y2, w2 + 1, h2 + 1);

		if (bevelWidth == 1) {
			g.setColor(frameCol);
			g.drawRect(x2, y2, w2, h2);
		} else for (int i = 0; i < bevelWidth; i++) {
			// Top and left edges are OR-ed with 0x444444, bottom and right with 0xCCCCCC.
			g.setColor((frameCol) | 0x444444);
			g.drawLine(x2 + i, y2 + i, x2 + w2 - i, y2 + i);

			g.drawLine(x2 + i, y2 + i, x2 + i, y2 + h2 - i);

			g.setColor((frameCol) | 0xCCCCCC);
			g.drawLine(x2 + w2 - i, y2 + h2 - i, x2 + w2 - i, y2 + i);
			g.drawLine(x2 + w2 - i, y2 + h2 - i, x2 + i, y2 + h2 - i);
   		}

   		return new MessageLoader(x2, y2, w2, h2);
  }

  private MessageLoader drawCenteredText (Graphics g, Font font, int x, int y, int fillColor, int textColor, String text, Image image) {
		return drawMultilineText(g, font, x, y, fillColor, textColor, text, null, null, true, image);
  }
  
  /**
   * Splits text on '\n', appends value as one more line, then centres every line on x and the
   * whole block on y.
   */
  private MessageLoader drawMultilineText (Graphics graphics, Font font, int x, int y, int fillColor, int textColor, String text, Object value, String message, boolean centre, Image image) {
		Vector vector = new Vector();
		String prefix = null;

		int textHeight, textWidth, nLines;
		int textX, textY;

		if (prefix != null) vector.addElement(prefix);

		int startPos = 0, endPos;
		while ((endPos = text.indexOf('\n', startPos)) != -1) {
			String lineStr = text.substring(startPos, endPos);
			vector.addElement(lineStr);
			startPos = endPos+1;
		}

		String lastText = text.substring(startPos);
		vector.addElement(lastText); // add last (or only) line
		if (value != null) {
			String valueText = value.toString();
			vector.addElement(valueText); // add value part as extra line
		}
		nLines = vector.size();
	
	 	int[][] lineCoords = new int[nLines][2];
	     	
		int width = 0;
		int left = Integer.MAX_VALUE;
	 
		textHeight = font.getHeight();
		// For two lines with a font height of 20 around y=100, the block starts at 100-41/2 = 80,
		// so the lines sit at 80 and 100.
		textY = y - (textHeight * nLines + 1) / 2; /// starting at this height
	
		for (int line = 0; line < nLines; line++) { /// measure each line seperately
			String lineText = (String) vector.elementAt(line);
			Font lineFont = font;

			if ((line == nLines - 1) && (value instanceof Integer)) {
				// numeric values are measured at their widest so the box does not jitter
				int nChars = lineText.length();
				StringBuffer digits = new StringBuffer(nChars);
				// A value of 120 is measured as "999", so the box keeps its size as the digits
				// change.
				for (int i = 0; i < nChars; i++) {
					digits.append('9');
				}
				textWidth = (measureText(lineFont, digits.toString()));
			} else {
				textWidth = (measureText(lineFont, lineText));
			}

			// Odd widths are padded by 1 so the line's half-width is a whole number.
			int evenPad = textWidth % 2 == 0 ? 0 : 1;

			textWidth += evenPad;
			if (textWidth > width) {
				width = textWidth;
			}
			textX = x - textWidth / 2;
			if (textX < left) {
				left = textX;
			}

			lineCoords[line][0] = textX;
			lineCoords[line][1] = textY;

			textY += textHeight;
		}

		int totalWidth = width;
		int totalHeight = textHeight * nLines;
		MessageLoader rect;

		// A frame is drawn only when the fill and text colours differ; otherwise only the bounds
		// are returned.
		if (fillColor != textColor) {
			rect = drawFramedRect(graphics, left, lineCoords[0][1], totalWidth, totalHeight, fillColor, true, 2, 0xCCCCFF, 3);
		} else {
			rect = new MessageLoader(left, lineCoords[0][1], totalWidth, totalHeight);
		}

		Image scaledImage;
		if (image != null && (scaledImage = scaleImage(totalWidth, totalHeight, image)) != null) {
			graphics.drawImage(scaledImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}

		for (int line = 0; line < nLines; line++) {
			graphics.setFont(font);
			graphics.setColor(textColor);

			int lineX = lineCoords[line][0];
			graphics.drawString((String)vector.elementAt(line), lineX, lineCoords[line][1], Graphics.TOP | Graphics.LEFT);
		}
		return rect;
	}

	/**
	 * Copies the top-left region no larger than maxWidth x maxHeight, so the image is cut rather
	 * than resized; any failure returns null and the image is skipped.
	 */
	private static Image scaleImage (int maxWidth, int maxHeight, Image oldImage) {
		Image scaledImage = null;
		try {
			scaledImage = Image.createImage(oldImage, 0, 0,
					Math.min(maxWidth, oldImage.getWidth()), Math.min(maxHeight, oldImage.getHeight()), Sprite.TRANS_NONE);
		} catch (Throwable t) {
		}
		return scaledImage;
	}
	
	protected final void keyPressed (int keyCode) {
		// Control keys go straight to handleKey; other keys go to the superclass.
		if (isControlKey(keyCode)) {
			handleKey(keyCode);
			return;
     	}
	 	super.keyPressed(keyCode);
	}

	protected final void keyReleased (int keyCode) {
		if (isControlKey(keyCode)) {
			// Releasing a control key clears the pressed-key highlight with one repaint.
			if (currentKey != 0) {
           		currentKey = 0;
           		repaint();
			}
			return;
		}
		super.keyReleased(keyCode);
	}

	private boolean isControlKey (int key) {
		// Above 0x7F00, masking the two low bits matches the detect row and its side buttons; with
		// a pointer, the tempo, volume and background ids also count.
		if (key > kFocusKeysStart && (key & 0x7FFC) == kFocusKeyDetect || key == KEY_NUM0 || key == KEY_POUND
				|| key == KEY_STAR || key == ' ' || key == 8
				|| hasPointerEvents() && ((key == kFocusKeyTempo) || (key == kFocusKeyVolume) || (key == kFocusKeyBackground))) {
			return true;
		}
		return false;
	}

	/**
	 * Turns a key or touch id into focus moves or row codes, then keypad digits, a mode change or
	 * controller calls, and ends by calling setMode when anything changed.
	 */
	protected final void handleKey (int keyCode) {
		int origKey = keyCode;
		controller.onKeyPressed(keyCode);
		boolean setScreen = false;
		int mode;
		int currentMode = mode = currentMode();
		boolean keypadMenuEnabled = (controller.getByte(65) != 0);
		boolean isVisualMode = controller.isVisualMode();
		boolean isConcertA = controller.isConcertAActive();

       	if (keyCode >= 'a' && keyCode <= 'z') {
           	// Lower-case letters become upper case, e.g. 'a' (97) becomes 'A' (65).
           	keyCode -= 32;
      	}
		int gameAction = 0;
       	// In keypad mode digits keep their meaning and are not read as game actions.
       	if (mode != 1 || keyCode < KEY_NUM0 || keyCode > KEY_NUM9) {
       		gameAction = getGameAction(keyCode);
		}
		switch (gameAction) {
			case UP : moveFocus(-1); break;
			// LEFT and RIGHT act on the focused row's side buttons, e.g. tempo focus and LEFT give
			// 0x7F06.
			case LEFT : keyCode = focusedKey | kFocusDecrease; break;
			case RIGHT : keyCode = focusedKey | kFocusIncrease; break;
			case DOWN : moveFocus(1); break;
			case FIRE : keyCode = focusedKey; break;
			default : break;
		}

		if (lastConcertAState) {
			// In concert-A only volume can have focus.
			focusedKey = kFocusKeyVolume;
		}
		// translate focus key codes into the matching keypad keys
		if (keyCode >= kFocusKeysStart) {
			// 0x7F06 & 0x7FFC = 0x7F04; the tempo test then holds, and the decrease code maps to
			// KEY_NUM1.
			focusedKey = keyCode & 0x7FFC;
			if ((keyCode & kFocusKeyTempo) == kFocusKeyTempo) {
				if (keyCode == (kFocusKeyTempo | kFocusDecrease)) {
					keyCode = KEY_NUM1;
				} else if (keyCode == (kFocusKeyTempo | kFocusIncrease)) {
					keyCode = KEY_NUM3;
				} else {
					// With a pointer, touching the centre of the tempo or volume row does nothing;
					// without one, FIRE on these rows toggles playback.
					keyCode = hasPointerEvents() ? 0 : KEY_NUM5;
				}
			} else if ((keyCode & kFocusKeyVolume) == kFocusKeyVolume) {
				if (keyCode == (kFocusKeyVolume | kFocusDecrease)) {
					keyCode = KEY_NUM4;
				} else if (keyCode == (kFocusKeyVolume | kFocusIncrease)) {
					keyCode = KEY_NUM6;
				} else {
					keyCode = hasPointerEvents() ? 0 : KEY_NUM5;
				}
			} else if ((keyCode & kFocusKeyBeats) == kFocusKeyBeats) {
				if (keyCode == (kFocusKeyBeats | kFocusDecrease)) {
					keyCode = KEY_NUM7;
				} else if (keyCode == (kFocusKeyBeats | kFocusIncrease)) {
					keyCode = KEY_NUM9;
				} else {
					keyCode = KEY_NUM8;
				}
			} else if ((keyCode & kFocusKeyDetect) == kFocusKeyDetect) {
				if (keyCode == (kFocusKeyDetect | kFocusDecrease)) {
					keyCode = KEY_STAR;
				} else if (keyCode == (kFocusKeyDetect | kFocusIncrease)) {
					keyCode = KEY_POUND;
				} else {
					keyCode = KEY_POUND;
				}
			}
		} else if (keyCode == kFocusKeyBackground) {
			keyCode = KEY_NUM5;
		}

		// Integer.MAX_VALUE is the full-screen hit region added in keypad mode: a touch on it goes
		// back to mode 0. A number key pressed while the byte flag is set leads to mode 1, but 5 is
		// left out because it toggles playback.
		if (mode == 1 && keyCode == Integer.MAX_VALUE) {
			setScreen = true;
			mode = 0;
		} else if (mode != 1 && ((keyCode == Integer.MAX_VALUE) || (keypadMenuEnabled && origKey > ' ' && origKey < kFocusKeysStart && keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9 && keyCode != KEY_NUM5))) {
			setScreen = true;
			mode = 1;
		} else {
       		// Highlights the pressed key if it has drawn bounds; keyReleased clears it.
       		if (keyBounds.containsKey(new Integer(origKey)) && origKey != currentKey) {
           		currentKey = origKey;
           		repaint();
       		}

       		// Disabled keys become 0 and reach the default case, which still sets setScreen.
       		if (!isKeyEnabled(keyCode)) {
				keyCode = 0;
			}

	        boolean notKeypadMode = mode != 1;
	        switch (keyCode) {
                case ' ':
                case KEY_POUND:
                case KEY_STAR:
	            case KEY_NUM0: /// beat detect
                	controller.tapTempo();
                	focusedKey = kFocusKeyDetect;
	            	setScreen = true;
	            	mode = 0;
	            	break;
                case KEY_NUM1:
	                if (notKeypadMode) {
  	                	/// only repeat large step size if step has reached this minimal size already
                		int maintainStep = Math.max(controller.getTempoStep(), 5);
	                	if (getTickCount() <= maintainStep && getRepeatCount() <= maintainStep) {
	                		tempoIncrementIndex = 0;
	                	} else {
	                		tempoIncrementIndex = 1;
						}
	                }
		    		if (Metronome.MMAPI_AVAILABLE && lastConcertAState) {
	       		     	controller.adjustPitch(-pitchSteps[pitchStepIndex]);
		        	} else {
                 		controller.adjustTempo(-tempoIncrements[tempoIncrementIndex]);
             			focusedKey = kFocusKeyTempo;
					}
	    			setScreen = true;
            		break;
                case KEY_NUM2:
    	            if (Metronome.MMAPI_AVAILABLE && lastConcertAState) {
	                	// Cycles the pitch step 1, 10, 50, 100, then back to 1.
	                	pitchStepIndex++;
    	            	if (pitchStepIndex >= pitchSteps.length) {
    	            		pitchStepIndex = 0;
    	            	}
    	            } else if (!notKeypadMode) {
	            		// On the keypad screen, cycles the tempo step 1, 2, 3; adjustTempo(0)
	            		// makes the controller act without changing the tempo.
	            		if (++tempoIncrementIndex >= tempoIncrements.length) {
	            			tempoIncrementIndex = 0;
          				}
    	            	controller.adjustTempo(0);
                		focusedKey = kFocusKeyTempo;
    	       		}
    	            setScreen = true;
             		break;
                case KEY_NUM3:
        			if (notKeypadMode) {
                	    /// only repeat large step size if step has reached this minimal size already
        				int maintainStep = Math.max(controller.getTempoStep(), 5);
            		    if (getTickCount() <= maintainStep && getRepeatCount() <= maintainStep) {
            		    	tempoIncrementIndex = 0;
            		    } else {
            		    	tempoIncrementIndex = 1;
            		    }
            		}
        			if (Metronome.MMAPI_AVAILABLE && lastConcertAState) {
                    	controller.adjustPitch(pitchSteps[pitchStepIndex]);
                    } else {
        		    	controller.adjustTempo(tempoIncrements[tempoIncrementIndex]);
                    	focusedKey = kFocusKeyTempo;
					}
    				setScreen = true;
                	break;
    			case KEY_NUM4:
    				if (isVisualMode && !isConcertA) {
                		break;
    				}
                    controller.adjustVolume(-10);
					focusedKey = kFocusKeyVolume;
                    setScreen = true;
                    break;
                case KEY_NUM5:
                	// Starting playback always returns to mode 0.
                	controller.setPlaying(!controller.isPlaying());
	    			if (controller.isPlaying()) {
					    mode = 0;
					    setScreen = true;
					    break;
                    }
                    if (keypadMenuEnabled && origKey == '5') { /// hidden extra screen
                        // When stopped with the flag set, pressing '5' steps the mode; past 1 it
                        // wraps to 0.
                        if (++mode > 1) {
                           	mode = 0;
                           	setScreen = true;
                        } else {
                         	setScreen = true;
                        }
                    }
                    break;
    			case KEY_NUM6:
    				if (isVisualMode && !isConcertA) {
                		break;
    				}
                    controller.adjustVolume(10);
					focusedKey = kFocusKeyVolume;
                    setScreen = true;
                    break;
    			case KEY_NUM7:
                    controller.stepBeatsPerBar(-1);
					focusedKey = kFocusKeyBeats;
           			setScreen = true;
                    break;
        		case KEY_NUM8:
                    controller.stepBeatsPerBar(0);
                    setScreen = true;
                    break;
	        	case KEY_NUM9:
                    controller.stepBeatsPerBar(1);
					focusedKey = kFocusKeyBeats;
           			setScreen = true;
                    break;
                default:
                	setScreen = true;
                	break;
	        }
		}

		if (setScreen) {
	 		// setMode is told whether the mode changed; only for the same mode does this repaint
	 		// directly.
	 		boolean changingMode = (mode != currentMode);

	        controller.setMode(mode, changingMode);
	 		if (!changingMode) {
	 			repaint();
			}
		}
	}

	/**
	 * Moves focus through buttonIds and wraps at both ends; with 4 rows, moving down from index 3
	 * gives 0. If focus is not on a row, it goes to the first row.
	 */
	private void moveFocus (int by) {  /// focus keys cycle control keys
		int pos = -1;

		for (int i = 0; i < buttonIds.length; i++) {
			if (buttonIds[i] == focusedKey) {
				pos = i;
				break;
			}
		}

		if (pos == -1) {
			pos = 0;
		} else {
			pos += by;
			if (pos > buttonIds.length - 1) {
				pos = 0;
			} else if (pos < 0) {
				pos = buttonIds.length - 1;
			}
		}

		focusedKey = buttonIds[pos];
	}

	protected final void onTrackReleased (HitRegion rect, int duration, int distance, int crossDistance) {
		int dir = 1;
		if (distance < 0) {
			dir = -1;
			distance = -distance;
		}
		// Speed is in pixels per second; -60 pixels in 200 ms gives dir -1 and speed 300.
		int speed = distance * 1000 / duration;
		boolean changed = false;
		int x = rect.getLeft();
		int y = rect.getTop();
		int regionWidth = rect.getWidth();
		int regionHeight = rect.getHeight();

		int key = rect.getIndex();

		if (key == kFocusKeyTempo) {
			// Tempo changes only after a 20-pixel drag: the step is 2 at 200 px/s or faster, else
			// 1. The example above gives -2.
			if (distance > 20) {
				int tempoStep = 2;
				if (speed < 200) { 
					tempoStep = 1;
				}
				controller.adjustTempo(tempoStep * dir);
				changed = true;
			}
		} else if (key == kFocusKeyVolume) {
			// Any release on the volume row changes volume: 30 at 500 px/s or faster, else 10.
			int volumeStep = 30;
			if (speed < 500) {
				volumeStep = 10;
			}
			controller.adjustVolume(volumeStep * dir);
			changed = true;
		}

		if (changed) {
			focusedKey = key;
			// Only the touched row is repainted.
			repaint(x, y, regionWidth, regionHeight);
		}
	}

	private int currentMode () {
    	int nowValue = controller.getMode();
    	// A mode change made elsewhere still forces a relayout on the next paint.
    	if (nowValue != lastMode) { /// mode may have been changed elsewhere
    		dirty = true;
    	}
    	lastMode = nowValue;
    	return nowValue;
	}

	public final void setStatus (String text) {
		statusText = text;
		// During visual-mode playback the beat updates already repaint, so no extra repaint is
		// queued.
		if (!controller.isVisualMode() || !controller.isPlaying()) {
			repaint();
		}
	}

	public final void setDemo (String text, int percent) {
		demoName = text;
		demoPercent = percent;
		if (demoName == null) {
			// When the demo ends, the layout is rebuilt so focus no longer stays forced onto
			// volume.
			dirty = true;
		}
    	if (!controller.isVisualMode() || !controller.isPlaying()) {
			repaint();
		}
	}
}

package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedTextItem extends BaseCustomItem {

	// Set to TRUE if line-wrapping is desired, false otherwise.
	private boolean wrap = true;
	private String text;
	private int color = 0; // Use special color theme based on "focused" state.
	private int extraPadding = 0;
	private int cachedWidth = -2;

	// The units lines of text.
	private Vector lines;

	public WrappedTextItem(String label, String txt) {
		super(label);
		text = txt;
	}

	public WrappedTextItem(String txt, Font font, int col) {
		super(null);
		this.setString(txt);
		this.font = font;
		this.color = col;
	}

	public final void setString(String str) {
		// Next call to layoutLines() will re-calc.
		this.text = str;
		cachedWidth = -2;
		this.invalidate();
	}

	public final String getString() {
		return this.text;
	}

	public int getLayout() {
		int layout = super.getLayout();
		// Leading or trailing newlines become layout break flags instead of blank lines;
		// layoutLines drops those blank lines.
		if (text.startsWith("\n")) {
			layout |= LAYOUT_NEWLINE_BEFORE;
		}
		if (text.endsWith("\n")) {
			layout |= LAYOUT_NEWLINE_AFTER;
		}
		return layout;
	}

	public final void setFont(Font f) {
		if (f != this.font) {
			cachedWidth = -2;
			this.font = f;
		}
	}

	protected void paint(Graphics g, int w, int h) {
		int idx;
		Font f = super.getFont();
		g.setFont(f);

		final int layout = getLayout();
		final boolean centered = (layout & LAYOUT_CENTER) == LAYOUT_CENTER; // Center
																// horizontally.

		// Layout the text given explicit line-breaks and space-breaks.
		this.layoutLines(w);

		// Paint the border or background as necessary.
		this.paintContent(g, w, h);

		// Left and top offsets.
		int extX = 0, extY = 0;
		int padding = getContentPadding();
		if (padding > 0) {
			extX += padding + 1;
			extY += padding + 1;
		}

		final int lineHeight = f.getHeight();
		// Tweak color theme based on "focused" state.
		int fontCol = (color != 0) ? color : (focused) ? ColorTheme.focusFore
				: ColorTheme.normalFore;
		int y = extY;
		// Runs exactly once.
		for (int passi = 0; passi <= 0; passi++) {
			g.setColor(fontCol);
			for (int i = 0; i < lines.size(); i++) {
				String str = (String) lines.elementAt(i);
				if (!wrap) {
					// Truncate the string as necessary...
					// Doing a more efficient truncation requires a special
					// routine
					// in the font object.
					int textWidth = 0;
					int targetWidth = w - extX;
					for (idx = 0; idx < str.length(); idx++) {
						textWidth += f.substringWidth(str, idx, 1);
						if (textWidth > targetWidth) {
							// Assumes idx is at least 2; a line whose first or second character
							// already overflows makes substring throw.
							str = str.substring(0, idx - 2) + "..";
							break;
						}
					}
				}
				// Could be absorbed into g.drawString() call below.
				if (centered) {
					g.drawString(str, (w - extX) / 2, y,
							Graphics.HCENTER | Graphics.TOP);
				} else {
					g.drawString(str, extX, y, Graphics.LEFT | Graphics.TOP);
				}
				y += lineHeight;
			}
		} // For passi
	}

	/**
	 * Rebuilds lines only when the width differs from cachedWidth; setString and setFont reset it
	 * to -2 to force a rebuild. A width of 0 falls back to the minimum content width.
	 */
	protected final synchronized void layoutLines(int maxWidth) {
		Vector newLines;
		if (maxWidth == 0) {
			maxWidth = getMinContentWidth();
		}
		if (maxWidth == cachedWidth) {
			return; // No sense in re-doing it.
		}

		if (wrap) {

			// Extra HPadding is used by subclass textfield to compensate for the
			// padding.
			// This is done here, rather than after layout, which would otherwise
			// invalidate the line-breaking.
			final int availableWidth = maxWidth - getPaddingWidth();

			// Optimized line-wrapper that takes into account character widths.
			newLines = new Vector();
			int len = text.length(), lineStart = 0, lastSpace = -1, idx = 0;
			Font f = getFont();

			char c;
			int linebreak = 0;

			String t = text;

			while (idx < len) {
				c = t.charAt(idx++);
				if (c == ' ') {
					// Skip spaces at the start of a line.
					if (idx == lineStart + 1) {
						lineStart++;
						continue;
					}
					lastSpace = idx - 1;
				}

				linebreak = -1;
				if (c == '\n') {
					// Force linebreak *at* newline char.
					linebreak = idx - 1;
				} else if (f.substringWidth(t, lineStart, idx - lineStart) > availableWidth) {
					// Line too wide: break before the current char if there
					// was no space, else at the last space.
					if (lastSpace == -1) {
						// A single character wider than the line still takes one line, so the loop
						// always advances.
						if (--idx <= lineStart) {
							idx = lineStart + 1;
						}
						linebreak = idx;
					} else {
						// Resumes just past the space and ends the line before it, so the space is
						// dropped.
						linebreak = (idx = lastSpace + 1) - 1;
					}
				}
				if (linebreak != -1) {
					newLines.addElement(t.substring(lineStart, linebreak));
					lastSpace = -1;
					// The text scanned so far is cut off, so every index restarts at 0 on the
					// remainder.
					len = (t = t.substring(idx)).length();
					lineStart = idx = 0;
				}
			}
			// Add derniere..
			if (idx - lineStart > 0) {
				newLines.addElement(t.substring(lineStart, idx));
			}

			int lineCount = newLines.size();
			// Drop a blank first line.
			if (lineCount > 0) {
				if (((String) newLines.elementAt(0)).length() == 0) {
					newLines.removeElementAt(0);
					lineCount--;
				}
				// Drop a blank last line.
				if ((lineCount - 1) > 0
						&& ((String) newLines.elementAt(lineCount - 1)).length() == 0) {
					newLines.removeElementAt(lineCount - 1);
					lineCount--;
				}
			}
			// There is always at least one line, so an empty text still gets one line of height.
			if (lineCount == 0) {
				// Add an empty string so we get a line with vertical
				// padding.
				newLines.addElement("");
			}

		} // wrap

		else {
			// Just a single-line.
			newLines = new Vector();
			newLines.addElement(this.text);
		}
		lines = newLines;
		cachedWidth = maxWidth;
	}

	/**
	 * Padding plus one pixel of frame on each side: padding 2 gives (2+1)*2 = 6.
	 */
	private int getPaddingWidth() {
		int padding = getContentPadding();
		if (padding > 0) {
			padding++;
		}
		return (padding << 1);
	}

	protected int getPrefContentHeight(int width) {
		// -1 means no width is given; the screen width is used for the layout.
		if (width == -1) { // No width given.
			width = screenWidth;
		}
		this.layoutLines(width);

		final int textHeight = lines.size() * getFont().getHeight();
		int padding = getContentPadding();
		if (padding > 0) {
			padding++;
		}
		return textHeight + (padding << 1);
	}

	protected int getMinContentWidth() {
		// Arbitrary, just enough to allow some text to be printed.
		return 10;
	}

	/**
	 * With LAYOUT_EXPAND it takes the full screen width. Otherwise it uses the widest
	 * newline-separated segment, at least the minimum width. The result is capped at the screen
	 * width after padding is added.
	 */
	protected int getPrefContentWidth(int height) {
		int maxWidth, i;
		boolean doExpand = (getLayout() & LAYOUT_EXPAND) != 0;
		if (doExpand) {
			maxWidth = screenWidth;
		} else {
			// Try to compute minimum size that will encapsulate string
			// with/wo wrapping.
			maxWidth = 0;
			DelimitedList dl = new DelimitedList(text, '\n');
			int sz = dl.size();
			int lineWidth;
			Font f = getFont();
			for (i = 0; i < sz; i++) {
				if ((lineWidth = f.stringWidth((String) dl.elementAt(i))) > maxWidth) {
					maxWidth = lineWidth;
				}
			}
			maxWidth = Math.max(maxWidth, getMinContentWidth());
		} // expand
		maxWidth += getPaddingWidth();
		if (maxWidth > screenWidth) {
			maxWidth = screenWidth;
		}
		return maxWidth;
	}

	public String toString() {
		return "Custom Field " + this.text;
	}

} // class

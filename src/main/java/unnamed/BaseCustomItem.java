/*
 * Provides a base for custom form items that draw a themed frame and track focus. When traversable
 * is set, traversing into the item sets focused and repaints, and traversing out clears it.
 * paintContent draws the frame from that focus state and the subclass's padding. The shared screen
 * width is re-read from a blank Form on each construction.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCustomItem extends CustomItem {

	protected static int screenWidth;
	
	private final static Font defaultFont = Font.getDefaultFont();

	// The font we're using to render the text.
	protected Font font;
	protected ScreenController commandListener;
	protected boolean focused;

	private boolean traversable;

	public BaseCustomItem(String label) {
		super(label);
		screenWidth = new Form("").getWidth();
		font = defaultFont;
		// Not focused and not traversable by default.
		focused = false;
		traversable = false;
	}

	protected final void setTraversable(boolean state) {
		traversable = true;
	}

	protected int getContentPadding() {
		return 0;
	}

	protected final void paintContent(Graphics g, int w, int h) {
		ColorTheme.paintFrame(g, 0, 0, w, h, focused, getContentPadding());
	}

	/**
	 * Returns false so the framework moves focus on past the item instead of scrolling within it.
	 */
	protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
		if (traversable) {
			focused = true;
			this.repaint();
		}
		// Indicates that traversal within item not required.
		return false;
	}

	protected void traverseOut() {
		if (traversable) {
			focused = false;
			this.repaint();
		}
	}

	protected final void setCommandListener(ScreenController l) {
		commandListener = l;
		super.setItemCommandListener(l);
	}

	protected final Font getFont() {
		if (font == null) {
			return defaultFont;
		}
		return font;
	}

	/**
	 * Padding is counted on both top and bottom, so a 12-pixel font with padding 2 gives 12 + 4 =
	 * 16.
	 */
	protected int getMinContentHeight() {
		int l2 = this.getContentPadding() << 1;
		return this.getFont().getHeight() + l2;
	}

}

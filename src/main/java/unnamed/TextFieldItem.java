package unnamed;

import javax.microedition.lcdui.Command;

public final class TextFieldItem extends WrappedTextItem {

	private int maxSize, constraints;
	// Re-use editCommand cause the behaviour is the same, regardless of this
    // object.
	private static Command editCommand =
			new Command("Edit", Command.ITEM, 1);

	/**
	 * Constructs an edit item with the given label string, initial
	 * text string, maximum number of characters, and input constraints.
	 */
	public TextFieldItem(String label, String text, int maxSize,
			int constraints) {
		super(label, text);
		this.maxSize = maxSize;
		this.constraints = constraints;
		this.setDefaultCommand(editCommand);
		// Traversal is a nop at present, used merely to obtain focus.
		this.setTraversable(true);
	}

	public final int getMaxSize() {
		return maxSize;
	}

	public final int getConstraints() {
		return this.constraints;
	}

	/**
	 * Also the width layoutLines uses when it is given 0.
	 */
	protected final int getMinContentWidth() {
		// This should be different value than min content *height*.
		return 96;
	}

	/**
	 * The frame and text insets of this item depend on this value (plus one pixel each side).
	 */
	protected final int getContentPadding() {
		return 2;
	}

	/**
	 * Re-wraps at once to the new width so the next paint uses it.
	 */
	protected final void sizeChanged(int w, int h) {
		this.layoutLines(w);
	}

	/**
	 * Negative key codes are skipped, so only keys with non-negative codes open the editor.
	 */
	protected final void keyPressed(int keyCode) {
		if ((commandListener != null) && (keyCode >= 0)) {
			commandListener.commandAction(editCommand, this);
		}
	}

	protected final void pointerPressed(int x, int y) {
		if (commandListener != null) {
			commandListener.commandAction(editCommand, this);
		}
		focused = true;
	}

}

/*
 * A numeric text field of up to five characters that reads and writes an int.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public final class KeyTextField extends TextField {

    public KeyTextField(final String label, final String value) {
        super(label, value, 5, TextField.NUMERIC);
    }

    public final void setValue(final int value) {
        super.setString("" + value);
    }

    /**
     * Returns -1 when the trimmed text is empty or does not parse, so that case looks the same as
     * a typed -1.
     */
    public final int getValue() {
        int value = -1;
        String string = super.getString();
        string = string.trim();
        if (string.length() > 0) {
            try {
                value = Integer.parseInt(string);
            } catch (Exception ex) {
            }
        }
        return value;
    }
}

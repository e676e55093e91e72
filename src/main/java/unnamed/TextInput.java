/*
 * A TextField that passes label, text, maximum size and constraints on to TextField unchanged.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public final class TextInput extends TextField
{
    public TextInput(final String label, final String text,
                        final int maxSize, final int constraints)
    {
        super(label, text, maxSize, constraints);
        return;
    }
}

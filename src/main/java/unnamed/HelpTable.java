package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

/**
 * Maps command names to help messages.
 */
public final class HelpTable
        extends Hashtable {

    /**
     * Create the Hashtable containing the message text and command names.
     */
    public HelpTable() {
        super();

        // Keys are command labels, matched exactly as lookupHelp receives them.
        put("Uninstall Licence", "Remove the software licence from this phone, to re-use on another.");
    }

    /**
     * Retrieve help text for an object, if any. Commands are looked up by their label.
     *
     * @param item - item to lookup (command, menuitem etc)
     * @return array of 2 strings: command label & help message, or null if no help available.
     */
    public final String[] lookupHelp(Object item) {

        String[] result = null;

        // Extract indexing string
        if (item instanceof Command)
            item = ((Command) item).getLabel();
        // Items that are not Commands are used directly as the key. A null item throws from
        // Hashtable.get.
        String help = (String) this.get(item);
        if (help != null) {
            result = new String[] { (String) item, help };
        }

        return result;
    }

}

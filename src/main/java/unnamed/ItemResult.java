package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * Command used to report an item state change.
 */
public final class ItemResult
        extends Command {

    /**
     * @param item - the item whose state changed
     */
    ItemResult(final Item item) {
        // Label "ItemStateChange", type OK, priority 9.
        super("ItemStateChange", Command.OK, 9);
    }

}

package unnamed;

import javax.microedition.lcdui.List;

/**
 * Static helpers for lists; holds no state.
 */
public final class ListHelper {

    /**
     * Removes every row of the list.
     */
    public static void clearList(List list) {
        list.deleteAll();
    }
}

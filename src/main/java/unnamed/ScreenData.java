package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Stores data associated with a screen. The hashcode of the screen is used to bind the data to an
 * instance.
 */
public final class ScreenData
        extends Vector {

    /** Create table */
    private static Hashtable byDisplay = new Hashtable();

    /**
     * Gets the contents of the Vector associated with the specified Displayable. If no Vector exists,
     * null is returned.
     */
    public static ScreenData lookup(Displayable display) {

        // Convert displayable hashcode to key
        Integer key = keyFor(display);

        // Get Vector from hashtable
        return (ScreenData) byDisplay.get(key);
    }

    /**
     * Adds a Vector to the hashtable to hold data associated with the given displayable. Any previous
     * table for the displayable is replaced.
     *
     * @param display
     * @return New ScreenData instance
     */
    public static ScreenData create(Displayable display) {

        // Convert displayable hashcode to key
        Integer key = keyFor(display);

        // Create new Vector & add to hashtable
        ScreenData data = new ScreenData();
        // Any earlier data for a displayable with the same hash code is replaced.
        byDisplay.put(key, data);
        return data;
    }

    /**
     * Discards the data Vector associated with the specified Displayable, if any.
     *
     * @param display
     */
    public static void discard(Displayable display) {

        // Remove Vector if any
        Integer key = keyFor(display);
        // Entries stay in the static table until discarded, holding their ScreenData.
        byDisplay.remove(key);
    }

    /**
     * Builds the hashtable key for a displayable.
     *
     * @return Key value object
     */
    private static Integer keyFor(Displayable display) {
        // Displayables with equal hash codes share one entry. A null display throws here.
        return new Integer(display.hashCode());
    }

}

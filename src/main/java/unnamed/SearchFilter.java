package unnamed;

import javax.microedition.rms.RecordFilter;

/**
 * Enumerates records by determining if a substring is contained within the item. The filter may be used to
 * implement a search function.
 */
public final class SearchFilter implements RecordFilter {

    private String pattern;

    public SearchFilter(final String pattern) {

        // Initialise
        this.pattern = pattern.toLowerCase();
    }

    public final boolean matches(final byte[] data) {

        // Convert to string and compare against the pattern with no regard for case
        String string = new String(data).toLowerCase();
        if (string.indexOf(this.pattern) >= 0)
            return true;

        return false;
    }

}

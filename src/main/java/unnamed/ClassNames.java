/*
 * Splits class names into space-separated words for display.
 */
package unnamed;

import java.util.Vector;

public final class ClassNames {

    private final static Vector list = new Vector();
    private final static Vector words = new Vector();

    /**
     * Splits a class name into words at upper case letters, dropping '$' characters.
     */
    public static String splitWords(String name) {
        StringBuffer split = new StringBuffer();
        boolean afterLowerCase = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // A space goes in only when a non-upper-case character came before, so "SearchFilter"
            // gives "Search Filter", "Outer$Inner" gives "Outer Inner" ('$' counts as
            // non-upper-case before being dropped), and "ABCTest" stays joined.
            if (Character.isUpperCase(c)) {
                if (afterLowerCase) {
                    split.append(' ');
                    afterLowerCase = false;
                }
            } else {
                afterLowerCase = true;
            }
            if (c != '$') {
                split.append(c);
            }
        }
        return split.toString();
    }

}

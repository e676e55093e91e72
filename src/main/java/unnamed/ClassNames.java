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
        boolean ignoreCapitals = false;
        for (int ch = 0; ch < name.length(); ch++) {
            char c = name.charAt(ch);
            if (Character.isUpperCase(c)) {
                if (ignoreCapitals) {
                    split.append(' ');
                    ignoreCapitals = false;
                }
            } else {
                ignoreCapitals = true;
            }
            if (c != '$') {
                split.append(c);
            }
        }
        return split.toString();
    }

}

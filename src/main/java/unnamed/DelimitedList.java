/*
 * Splits a line at every occurrence of one delimiter character into a Vector of the String pieces
 * between them, which getString returns by position.
 */
package unnamed;

import java.util.Vector;

public final class DelimitedList extends Vector {
    public DelimitedList(String line, char delimiter) {
        int i = 0, last = 0;
        int lineLen = line.length();
        if (lineLen > 0) {
            while (i < lineLen)  {	
                last = i;
                while (i < lineLen && line.charAt(i) != delimiter){
                    ++i;
                }
                addElement(line.substring(last, i));
                ++i; 
            }
            // A trailing delimiter adds a final empty piece, so "a,b," gives "a", "b", ""; an
            // empty line gives no pieces.
            if (line.charAt(lineLen - 1) == delimiter) {
                addElement("");
            }
        }
    }
    
    public final String getString(int i) { return (String)elementAt(i); }
}

/*
 * A Hashtable from Integer error codes to message strings; the shared instance is filled through
 * register and read by describeCode, which can also pad a message with spaces or line breaks.
 */
package unnamed;

import java.util.Hashtable;

public final class MessageCatalog extends Hashtable {
    public static MessageCatalog instance = new MessageCatalog();
    private String lineSeparator = "\n";
    
    public final void register(int errorCode, String message) {
        // A repeated code replaces the earlier message.
        this.put(new Integer(errorCode), message);
    }
    
    
    public static String describeCode(int errorId) {
        String result;
        MessageCatalog messages = MessageCatalog.instance;
        Integer key = new Integer(errorId);
        int code = key.intValue();
        int modifiers = (code & 0xFFFF0000);    // high bits request surrounding newlines or spaces
        if (modifiers == 0) {
            result = (String) messages.get(key);
        } else {
            // The low 16 bits pick the message, which must be registered or the StringBuffer
            // constructor throws NullPointerException; without modifier bits an unknown code just
            // returns null.
            code &= 0xFFFF;
            key = new Integer(code);
            StringBuffer sbuf = new StringBuffer((String) messages.get(key));
            if ((modifiers & 0x10000) != 0) {
                sbuf.insert(0, messages.lineSeparator);
            }
            if ((modifiers & 0x20000) != 0) {
                sbuf.append(messages.lineSeparator);
            }
            if ((modifiers & 0x40000) != 0) {
                // Spaces are inserted after line breaks, so 0x50000 | code yields a space, a
                // newline, then the message.
                sbuf.insert(0, " ");
            }
            if ((modifiers & 0x80000) != 0) {
                sbuf.append(" ");
            }
            result = sbuf.toString();
        }
        return result;    
    }

}

/*
 * Parses "key=value;" text into a Hashtable and writes it back in the same form with keys in
 * sorted order. The text is built once and cached, and put drops the cache so the next toString
 * builds it again.
 */
package unnamed;

import java.util.Hashtable;

public final class PropertyMap
{
    private java.util.Hashtable entries;
    private String cachedString;
    
    public PropertyMap(String text)
    {
        this.entries = new Hashtable();
        // The text is split on ';' into entries by DelimitedList.
        DelimitedList list = new DelimitedList(text, ';');

        for (int i = 0; i < list.size(); i++)
        {
            String entry = (String)list.elementAt(i);

            if (entry.length() > 0)
            {
                try
                {
                    // With no '=', indexOf gives -1, substring throws and the entry is skipped;
                    // "a=b=c" gives key a and value "b=c", and a repeated key keeps its last
                    // value.
                    int eq = entry.indexOf('=');
                    String key = entry.substring(0, eq);
                    String value = entry.substring(eq+1);
                    this.entries.put(key, value);
                }
                catch (Exception x)
                {
                    // bad entry, ignore
                }
            }
        }
        
        return;
    }
    
    /**
     *  Get the entries as one string of key=value pairs,
     *  keys in sorted order.
     */
    public final String toString()
    {
        if (this.cachedString == null)
        {
            StringBuffer buf = new StringBuffer();

            java.util.Enumeration keys = this.entries.keys();
            java.util.Vector unsorted = new java.util.Vector();

            while (keys.hasMoreElements())
            {
                unsorted.addElement(keys.nextElement());
            }

            // Keys are ordered by LicensedApp.sortVector, so the output doesn't depend on
            // Hashtable order.
            java.util.Vector sorted = LicensedApp.sortVector(unsorted);
            keys = sorted.elements();

            while (keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                String val = (String)this.entries.get(key);
                // Each pair gets a trailing ';', so {a=1, b=2} gives "a=1;b=2;", which the
                // constructor can parse back.
                buf.append(key).append("=").append(val).append(';');
            }

            this.cachedString = buf.toString();
        }

        return this.cachedString;
    }
    
    public final String put(String key, String value)
    {
        // Dropped so the next toString includes the change.
        this.cachedString = null;
        return (String)this.entries.put(key, value);
    }
    
    public final String get(String key)
    {
        // Null when the key is absent.
        return (String)this.entries.get(key);
    }
}

/*
 * Holds an indexed rectangle, stored as edges derived from a position and size, with an inclusive
 * point test, plus a static helper that packs dotted version strings into one comparable long.
 */
package unnamed;

public class HitRegion {
    private int index;
    private int left, top, right, bottom;

    public HitRegion() {
    }
    
    // packs up to four numbers separated by '.' or '_' into 16 bits each, first number highest
    public static long parseVersion(final String version) {
        long digits = 0;
        int offset = 0;
        for(int i=0; i<4; i++) {
            // Shifting on all four rounds, even after the string is used up, pads short versions
            // with zero fields, so "1.2_3" gives (1<<48)+(2<<32)+(3<<16); an unparsable field adds
            // 0.
            digits <<= 16;
            if(offset < version.length()) {
                int nextDot = version.indexOf(".",offset);
                if(nextDot == -1) nextDot = version.length();
                int nextBreak = version.indexOf("_", offset);
                if(nextBreak != -1 && nextBreak < nextDot) {
                    nextDot = nextBreak;
                }
                try {
                    digits += Integer.parseInt(version.substring(offset, nextDot));
                } catch (Exception e) {
                }
                offset = nextDot+1;
            }
        }
        return digits;
    }

    /** Construct a hit region from a command description */
    public HitRegion(String command, int index, int left, int top, int width, int height) {
        this.index = index;
        this.left = left;
        this.top = top;
        // contains includes the right and bottom edges, so width 10 at left 0 accepts x from 0
        // through 10.
        this.right = left + width;
        this.bottom = top + height;
    }

    public int getIndex() {
        return index;
    }
    public int getLeft() {
        return left;
    }
    public int getTop() {
        return top;
    }
    public int getWidth() { return right - left; }
    public int getHeight() { return bottom - top; }
    /** Tells if the coordinates lie on the hotspot */
    public boolean contains(int x, int y) {
        return left <= x && x <= right
        && top  <= y && y <= bottom;
    }
}

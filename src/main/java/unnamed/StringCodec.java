/*
 * Turns strings and numbers into short character codes drawn from a 16-character alphabet indexed
 * by 4-bit values, using character sums, a key-dependent hash and fitting to a digit count, with
 * helpers that strip spaces or keep only digits.
 */
package unnamed;

public class StringCodec {
    /**
     * Exactly 16 entries, so any value masked with 0xF is a valid index.
     */
    protected static char[] ALPHABET;
    static {
        final String s = "adgjmptwbehknqux";
        final int length;
        StringCodec.ALPHABET = new char[length = s.length()];
        for (int i = 0; i < length; ++i) {
            StringCodec.ALPHABET[i] = s.charAt(i);
        }
    }
    
    protected static char[] encodeKey(final String s) throws Exception {
        if (s.length() != 6) {
            throw new Exception("incorrect length");
        }
        final char[] charArray = s.toCharArray();
        for (int i = 0; i < 6; ++i) {
            final char c = charArray[i];
            final int offset = i * 7;
            // Each character is shifted by seven times its position before taking modulo 16, so
            // '0' maps to index 0 at position 0 and to index 7 at position 1.
            final int index = (c + offset) % 16;
            charArray[i] = StringCodec.ALPHABET[index];
        }
        return charArray;
    }
    
    protected final char[] hashPair(final String text, final String key) {
        final char[] array = new char[2];
        int hash = this.keyedHash(text.hashCode(), key);
        for (int i = 0; i < 2; ++i) {
            // Low nibble first: the two characters come from bits 0-3, then bits 4-7, of the keyed
            // hash.
            array[i] = StringCodec.ALPHABET[hash & 0xF];
            hash >>>= 4;
        }
        return array;
    }
    
    protected static char[] checksumChars(final String s) {
        int sum = -1;
        // sum starts at -1 and subtracts each char, then is made positive and multiplied by 15
        // until above 15; the empty string gives 1, 15, 225 (0xE1), so indexes 1 and 14.
        for (int i = 0; i < s.length(); ++i) {
            sum -= s.charAt(i);
        }
        if (sum < 0) {
            sum = -sum;
        }
        if (sum == 0) {
            sum = 123;
        }
        while (sum <= 15) {
            sum *= 15;
        }
        final int low = sum % 256;
        return new char[] { StringCodec.ALPHABET[low & 0xF], StringCodec.ALPHABET[(low & 0xF0) >>> 4] };
    }
    
    public static int charSum(final String s) {
        int sum = 0;
        for (int i = 0; i < s.length(); ++i) {
            sum += s.charAt(i);
        }
        return sum;
    }
    
    public static int digitMix(int value, final int digits) {
        if (value < 0) {
            value = -value;
        }
        int limit = 1;
        // limit is 10 to the power digits; trailing digits are dropped until the value fits, then
        // small values are multiplied by 9 until they reach lower, so digitMix(1234567, 6) is
        // 123456 and digitMix(12, 6) is 708588.
        for (int i = 0; i < digits; ++i) {
            limit *= 10;
        }
        final int lower = limit / 10;
        while (value >= limit) {
            value /= 10;
        }
        if (value == 0) {
            value = 987654;
        }
        while (value < lower) {
            value *= 9;
        }
        return value;
    }
    
    public final int keyedHash(final int value, String key) {
        int keyHash = 0;
        // Each key character is added and the total doubled, so key "ab" gives ((97*2)+98)*2 =
        // 584.
        for (int i = 0; i < key.length(); ++i) {
            keyHash += key.charAt(i);
            keyHash <<= 1;
        }
        try {
            // The divisor is 1 + keyHash % 10000 (585 for "ab"); the six-digit mixed value is
            // reversed and the quotient's first two characters are inserted at positions 1 and 6,
            // giving eight digits.
            final String quotient = Integer.toString(value / (1 + keyHash % 10000));
            final String mixed = Integer.toString(digitMix(keyHash + value % (1 + keyHash % 10000), 6));
            final StringBuffer sb = new StringBuffer(mixed);
            sb.reverse();
            sb.insert(1, quotient.charAt(0));
            sb.insert(6, quotient.charAt(1));
            key = sb.toString();
            keyHash = Integer.parseInt(key);
        }
        catch (Exception exception) {
            // Any failure in the block, such as a one-character quotient where charAt(1) throws,
            // or a '-' sign that parseInt rejects, falls back to keyHash plus value.
            System.out.println(new StringBuffer().append("Warning - hash failed  for ").append(value).append(" ").append(keyHash).append(", ").append(exception).toString());
            keyHash += value;
        }
        return digitMix(keyHash, 8);
    }
    
    public static String toHexString(long n) {
        final StringBuffer sb = new StringBuffer();
        while (n != 0L) {
            // Emits the low nibble first, as alphabet letters rather than hex digits; 0 gives an
            // empty string, and a negative number gives 16 characters because the shift is
            // unsigned.
            sb.append(StringCodec.ALPHABET[(int)(n & 0xFL)]);
            n >>>= 4;
        }
        return sb.toString();
    }
    
    public static String stripSpaces(final String s) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            final char c;
            if ((c = s.charAt(i)) != ' ') {
                sb.append((char)c);
            }
        }
        return sb.toString();
    }
    
    public static int weightedHash(final int factor, String text) {
        if (text.length() > 10) {
            text = new StringBuffer().append(text.substring(0, 5)).append(text.substring(text.length() - 5)).toString();
        }
        text = text.toLowerCase();
        int hash = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (hash == 0) {
                hash = -1;
            }
            // Integer division truncates toward zero, and a zero hash restarts at -1; with factor
            // 100 and "a", -100 / 97 gives -1.
            hash = hash * factor / text.charAt(i);
        }
        return hash;
    }
    
    public static String extractDigits(final String s) {
        String digits = null;
        // Null or empty input returns null; input without digits returns an empty string, and more
        // than 15 digits are cut to the first 15.
        if (s != null && s.length() > 0) {
            final String trim = s.trim();
            final StringBuffer sb = new StringBuffer(15);
            for (int i = 0; i < trim.length(); ++i) {
                final char c;
                if ((c = trim.charAt(i)) >= '0' && c <= '9') {
                    sb.append(c);
                }
            }
            digits = sb.toString();
            if (digits.length() > 15) {
                digits = digits.substring(0, 15);
            }
        }
        return digits;
    }
    
    public static final int offsetCode(final String s) {
        // Needs at least two characters; "AB" gives (65 << 7) + 66 + 14610 = 22996.
        return (s.charAt(0) << 7) + s.charAt(1) + 14610;
    }
}

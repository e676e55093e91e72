/*
 * Checks and decodes a licence code. verifyCode splits the code into two head characters, two tail
 * characters and a body. The head must match hashPair of year and body, and the tail must match
 * checksumChars of body plus head, or an Exception is thrown. Only then does decodeBody turn the
 * body back into text.
 */
package unnamed;

public final class Encryptor
extends StringCodec
{
    private LicenseInfo licenceInfo;

    public Encryptor(final LicenseInfo licenceInfo) {
        this.licenceInfo = licenceInfo;
    }

    public final String verifyCode(final String imei, final String date, String salt) throws Exception {
        // Normalise the code, then replace spaces with 'h'
        salt = stripSpaces(salt);
        final char c[] = salt.replace(' ', 'h').toCharArray();

        final char month = date.charAt(0);
        final String year = date.substring(1);

        // Extract head & tail
        final char head[] = new char[2];
        final char tail[] = new char[2];
        // Codes shorter than four characters make this size negative and throw.
        final char body[] = new char[c.length - 2 - 2];

        int index = 0;

        // The first four characters interleave the check pairs: positions 0 and 2 fill head, while
        // 1 and 3 fill tail in reverse order.
        head[0] = c[index++];
        tail[1] = c[index++];
        head[1] = c[index++];
        tail[0] = c[index++];

        for (int k = 0; k < body.length; ++k)
            body[k] = c[index++];
        char[] key = encodeKey(year);

        // Verify head
        char[] hash = hashPair(year, new String(body));
        verifyChars(hash, head);

        // Verify tail
        hash = checksumChars(new StringBuffer().append(new String(body)).append(new String(head)).toString());
        verifyChars(hash, tail);

        String result = decodeBody(imei, body, year, key);

        // Strip trailing padding characters
        int length = result.length();
        while (true) {
            length--;
            if (result.charAt(length) != '\u0080')
                return result;
            result = result.substring(0, length);
        }
    }

    private String decodeBody(final String str, char[] body, final String str2, char[] key) {
        StringBuffer string = new StringBuffer(body.length / 2);

        // Decrypt stream
        int pos = 0;
        // The running code starts from the year, the licence code and the imei if given. It then
        // grows by every encrypted value, so each output character depends on all earlier ones.
        int code = charSum(str2) + licenceInfo.getCode();
        if (str != null) {
            code += charSum(str);
        }
        
        for (int o = 0; o < body.length; o += 2) {
            int high = alphabetIndex(body[o]);
            int low = alphabetIndex(body[(o + 1)]);
            // Each pair of body characters gives one value, first index plus 16 times second
            // index; indices 3 and 2 give 3 + 32 = 35.
            int character = high + (low << 4);   // This is the encrypted entry.

            // Decode and wrap into the 0..255 range
            character -= code;
            // With code 40 and key 10, a value of 35 becomes 35 - 40 - 10 = -15, which wraps to
            // 241; code then rises to 75.
            character -= key[pos];
            while (character < 0)
                character += 256;

            // Cycle encryption code
            code += high + (low << 4);
            string.append((char) character);

            // The key is used cyclically over its first six characters.
            if (++pos >= 6)
                pos = 0;
        }

        // the string is now decrypted.
        return string.toString();
    }

    private static void verifyChars(char[] hash, char[] head) throws Exception {
        // Compare hash
        for (int i = 0; i < hash.length; ++i) {
            if (hash[i] != head[i]) {
                throw new Exception("Code Incorrect");
            }
        }
    }

    private static int alphabetIndex(final char ch) {
        for (int i=0; i<StringCodec.ALPHABET.length; ++i) {
            if (StringCodec.ALPHABET[i] == ch) return i;
        }
        // Characters outside ALPHABET give -1.
        return -1;
    }
}

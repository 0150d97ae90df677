/*
 * Splits a hex string of tag-length-value records into their decoded values, in order, and drops
 * the tags. Each tag takes one or two bytes and each length uses a short or long form. Each
 * value's bytes go through ByteTransform before the result is added.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ListParser {

    public ListParser() {
    }

    /**
     * Malformed hex, or a record that runs past the end of the string, throws RuntimeException
     * with the cause attached. For example, "5F2003414243" reads tag 5F20 (5F has all five low
     * bits set), length 3 and value "414243", and ends at index 12.
     */
    public static List parseTlv(String tlv) {
        if (tlv == null || tlv.length() % 2 != 0) {
            throw new RuntimeException("Invalid tlv, null or odd length");
        }
        List results = new ArrayList();
        int currentIndex = 0;
        do {
            if (currentIndex >= tlv.length()) {
                break;
            }
            try {
                String tag = tlv.substring(currentIndex, currentIndex + 2);
                // All five low bits set: the tag continues in the next byte
                if ((Integer.parseInt(tag, 16) & 0x1f) == 31) {
                    tag = (new StringBuilder()).append(tag).append(tlv.substring(currentIndex + 2, currentIndex + 4)).toString();
                    currentIndex += 2;
                }
                currentIndex += 2;
                String lengthString = tlv.substring(currentIndex, currentIndex + 2);
                int length = Integer.parseInt(lengthString, 16);
                // Long form: the value above 128 is the count of following length bytes
                if (length > 128) {
                    // A length byte of exactly 128 is not treated as long form and is read as the
                    // length 128.
                    int numBytes = length - 128;
                    length = Integer.parseInt(tlv.substring(currentIndex + 2, currentIndex + 2 + numBytes * 2), 16);
                    currentIndex += numBytes * 2;
                }
                // The length counts bytes, so the value spans length * 2 hex characters.
                String value = tlv.substring(currentIndex + 2, currentIndex + 2 + length * 2);
                try {
                    String decoded = ByteTransform.bytesToGbk(ByteTransform.hexToBytes(value.getBytes(), value.length() / 2));
                    results.add(decoded);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                currentIndex += 2 + length * 2;
            } catch (NumberFormatException e) {
                throw new RuntimeException("Error parsing number", e);
            } catch (IndexOutOfBoundsException e) {
                throw new RuntimeException("Error processing field", e);
            }
        } while (true);
        return results;
    }
}

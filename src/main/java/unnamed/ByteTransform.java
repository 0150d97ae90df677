package unnamed;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;

/**
 * Conversions between bytes, hex text, numbers and GBK text for the POS and printer messages.
 */
public class ByteTransform {
    /**
     * Looked up once so decode and toGbkBytes throw no checked encoding exception.
     */
    private static final Charset GBK = Charset.forName("GBK");

    /** Hex text (ASCII digits, either case) to bytes: the first len bytes that hex spells out. */
    public static byte[] hexToBytes(byte[] hex, int len) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            // Reads hex[2i] and hex[2i+1], so hex must hold at least 2*len bytes; "1A2b" with len
            // 2 gives {0x1A, 0x2B}. Non-hex digits throw NumberFormatException.
            out[i] = (byte) Integer.parseInt(new String(hex, i * 2, 2), 16);
        }
        return out;
    }

    /** Lower-case hex text of the bytes, two digits each. */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking keeps negative bytes to two digits: (byte) 0xF0 gives "f0", not "fffffff0".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /** Upper-case hex of value, zero-padded to width digits; only the low width digits are kept. */
    public static String intToHexPadded(int value, int width) {
        // A negative value gives eight digits of its two's complement. Only the low digits survive
        // the cut: 300 at width 2 gives "12C", then "2C".
        String hex = Integer.toHexString(value).toUpperCase();
        while (hex.length() < width) {
            hex = "0" + hex;
        }
        return hex.substring(hex.length() - width);
    }

    /** The bytes read as one unsigned big-endian number, in decimal: {0x01, 0x2C} gives "300". */
    public static String bytesToDecimalString(byte[] data) {
        // Signum 1 keeps a set high bit from reading as negative; an empty array gives "0".
        return new BigInteger(1, data).toString();
    }

    /** One byte holding value. */
    public static byte[] intToBytes(int value) {
        // Only the low 8 bits are kept: 300 gives 0x2C.
        return new byte[]{(byte) value};
    }

    /** GBK text of the bytes, for callers that handle the encoding failure. */
    public static String bytesToGbk(byte[] data) throws UnsupportedEncodingException {
        return new String(data, "GBK");
    }

    /** GBK text of the bytes, for callers with no throws clause (GBK is always present). */
    public static String decode(byte[] data) {
        return new String(data, GBK);
    }

    /** GBK bytes of the text. */
    public static byte[] toGbkBytes(String text) {
        return text.getBytes(GBK);
    }

    /** The text cut or padded with spaces to exactly len GBK bytes. */
    public static String fitLength(String text, int len) {
        byte[] data = toGbkBytes(text);
        if (data.length >= len) {
            // The cut counts bytes, so a two-byte GBK character split at len decodes as a
            // replacement character.
            return new String(data, 0, len, GBK);
        }
        StringBuilder sb = new StringBuilder(text);
        // Padding counts GBK bytes, not chars: "ab" fitted to 5 gives "ab" plus three spaces.
        for (int i = data.length; i < len; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** The amount text without its thousands separators: "1,234.50" gives "1234.50". */
    public static String removeCommas(String amount) {
        return amount.replace(",", "");
    }

    /**
     * The bytes that follow the first len bytes of marker in data, up to the next '|' (or the end);
     * an empty array when data holds no marker.
     */
    public static byte[] extract(byte[] data, byte[] marker, int len) {
        // The match window must fit in data, and marker must hold at least len bytes. Data shorter
        // than len gives an empty array.
        for (int i = 0; i + len <= data.length; i++) {
            int j = 0;
            while (j < len && data[i + j] == marker[j]) {
                j++;
            }
            if (j == len) {
                int end = i + len;
                // A marker followed directly by '|' also yields an empty array, the same as no
                // marker at all.
                while (end < data.length && data[end] != '|') {
                    end++;
                }
                // Example: data "A01x|B", marker "A01", len 3 gives the single byte "x".
                byte[] out = new byte[end - i - len];
                System.arraycopy(data, i + len, out, 0, out.length);
                return out;
            }
        }
        return new byte[0];
    }
}

package unnamed;

/**
 * ESC/POS byte helpers for the receipt printers.
 */
public class ByteUtil {

    /** a followed by b. */
    public static byte[] concat(byte[] a, byte[] b) {
        // Neither array may be null; an empty one just returns a copy of the other.
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * ESC/POS text: character size (GS ! n), emphasis (ESC E n) and underline (ESC - n), then the
     * GBK bytes of text. 0, 0, 0 prints plain text.
     */
    public static byte[] textToBytes(String text, int size, int bold, int underline) {
        // Each parameter is cast to a byte, so only its low 8 bits are sent. These modes stay set
        // on the printer for the text that follows, until they are sent again.
        byte[] style = {0x1D, 0x21, (byte) size, 0x1B, 0x45, (byte) bold, 0x1B, 0x2D, (byte) underline};
        return concat(style, ByteTransform.toGbkBytes(text));
    }

    /** Feed and full cut (GS V 66 0), closing a receipt. */
    public static byte[] cutCommand() {
        return new byte[]{0x1D, 0x56, 66, 0};
    }
}

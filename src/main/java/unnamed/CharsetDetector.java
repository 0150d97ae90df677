package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

public class CharsetDetector {

    // Bytes of a device or card type name, which are plain ASCII; empty for null
    public static byte[] toBytes(String name) {
        // Characters outside ASCII become '?' rather than failing.
        return name == null ? new byte[0] : name.getBytes(StandardCharsets.US_ASCII);
    }

    // "UTF-8" when the bytes are valid UTF-8, else "GBK"
    public static String detectCharset(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // A fresh decoder reports malformed input as an exception. Pure ASCII and an empty
            // array both count as UTF-8.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "GBK";
        }
    }
}

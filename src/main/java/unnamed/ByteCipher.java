/*
 * Encrypts payload with single DES in ECB mode with PKCS5 padding, keyed by the first eight bytes
 * of key, and wraps any failure, such as a key shorter than eight bytes, in a plain Exception.
 */
package unnamed;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class ByteCipher {
    public static byte[] encryptDes(byte[] key, byte[] payload) throws Exception {
        try {
            DESKeySpec spec = new DESKeySpec(key);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = factory.generateSecret(spec);
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // Padding rounds the output up to a multiple of eight bytes, so a 10-byte payload
            // yields 16.
            return cipher.doFinal(payload);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }
}

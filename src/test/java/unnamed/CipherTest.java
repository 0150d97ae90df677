/*
 * Checks the DES helpers. ByteCipher.encryptDes output is decrypted with the platform's
 * DES/ECB/PKCS5Padding cipher to show it is plain DES. DesPayloadCipher.encryptPayload must fail
 * before it writes to its packet, and a key that is too short surfaces as a wrapped
 * InvalidKeyException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherTest {

    @Test
    public void byteCipherEncryptsDesThatDecryptsBack() throws Exception {
        byte[] key = {0x66, 0x20, 0x11, 0x6B, (byte) 0xAC, (byte) 0x86, (byte) 0xA0, (byte) 0xBC};
        byte[] payload = "6222021234567890".getBytes();
        byte[] sealed = ByteCipher.encryptDes(key, payload);
        // PKCS5 always adds padding, so the 16-byte payload gains a full 8-byte block: 16 + 8 =
        // 24.
        assertEquals(24, sealed.length);
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
        assertArrayEquals(payload, des.doFinal(sealed));
    }

    @Test
    public void payloadCipherStopsBeforeTouchingThePacketWhileItsKeysAreBlank() throws Exception {
        byte[] packet = new byte[22];
        packet[6] = 0x31;
        byte[] before = packet.clone();
        try {
            DesPayloadCipher.encryptPayload(packet, 8);
            fail("the DES keys are blank in the source");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        // Comparing with the clone shows the exception is thrown before any byte of the packet is
        // written.
        assertArrayEquals(before, packet);
    }

    @Test
    public void byteCipherWrapsAKeyThatIsTooShort() {
        try {
            ByteCipher.encryptDes(new byte[4], new byte[8]);
            fail("a 4-byte DES key must be refused");
        } catch (Exception e) {
            assertTrue(e.getCause() instanceof InvalidKeyException);
        }
    }
}

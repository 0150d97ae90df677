package unnamed;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesPayloadCipher {
    public static byte[] decryptPayload(byte[] packet, int offset) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] buffer = new byte[2048];
        byte[] decryptResult;

        byte[] desKey = deriveKey(offset);
        int dataLength = packet.length - 2 - 5 - 1;
        System.arraycopy(packet, 8, buffer, 0, dataLength);

        int unalignedBytes = dataLength % 8;
        if (unalignedBytes == 0) {
            unalignedBytes = 0;
        }

        for (int i = 0; i < dataLength - unalignedBytes; i += 8) {
            byte[] block = new byte[8];
            System.arraycopy(buffer, i, block, 0, 8);
            decryptResult = desDecrypt(block, desKey);
            System.arraycopy(decryptResult, 0, buffer, i, 8);
        }

        System.arraycopy(buffer, 0, packet, 8, dataLength);
        String d = "TT";
        String hexStr = ByteTransform.toHex(packet);
        Object obj = new StringBuilder();
        ((StringBuilder) obj).append(d);
        ((StringBuilder) obj).append(hexStr);

        return packet;
    }

    public static byte[] encryptPayload(byte[] packet, int offset) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Initialize a new byte array of 2048 bytes
        byte[] encryptedArray = new byte[2048];

        // Derive a key from the offset using the DES algorithm
        byte[] desKey = deriveKey(offset);

        // Calculate the length of the data to be extracted
        int dataLength = packet.length - 5 - 1;

        // Copy the data to be extracted to the encryptedArray
        System.arraycopy(packet, 5, encryptedArray, 0, dataLength);

        // Bytes past the last full 8-byte block are left unencrypted
        int padding = dataLength % 8;
        if (padding == 0) {
            padding = 0;
        }

        // Encrypt each 8-byte block of data using the DES algorithm
        for (int i = 0; i < dataLength - padding; i += 8) {
            // Extract 8 bytes of data to be encrypted
            byte[] encrypted = new byte[8];
            System.arraycopy(encryptedArray, i, encrypted, 0, 8);

            // Encrypt the extracted data using the DES algorithm
            byte[] decryptResult = desEncrypt(encrypted, desKey);

            // Copy the encrypted data back to the encryptedArray
            System.arraycopy(decryptResult, 0, encryptedArray, i, 8);
        }

        // Copy the encrypted data back to the original packet
        System.arraycopy(encryptedArray, 0, packet, 6, dataLength);

        // Store the low byte of the offset at index 5 of the packet
        packet[5] = (byte) (offset % 256);

        return packet;
    }

    public static byte[] deriveKey(int offset) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] k3 = new byte[8];
        byte[] k1 = ByteTransform.hexToBytes("".getBytes(), "".length() / 2);
        byte[] k2 = ByteTransform.hexToBytes("".getBytes(), "".length() / 2);
        byte[] k4 = new byte[17];
        k4[0 + 0] = k2[3];
        k4[0 + 1] = k2[6];
        k4[0 + 2] = k2[1];
        k4[0 + 3] = k2[5];
        k4[0 + 4] = k2[7];
        k4[0 + 5] = k2[2];
        k4[0 + 6] = k2[4];
        k4[0 + 7] = k2[0];
        System.arraycopy(k4, 0, k2, 0, 8);
        k4 = desDecrypt(k2, ByteTransform.hexToBytes("".getBytes(), "".length() / 2));
        System.arraycopy(k1, offset - 8, k3, 0, 8);
        k3 = desDecrypt(k3, k4);
        String s0 = "TT";
        String s = ByteTransform.toHex(k3);
        StringBuilder builder = new StringBuilder();
        builder.append(s0);
        builder.append(s);
        return k3;
    }

    public static byte[] desDecrypt(byte[] dataBuffer, byte[] desKey) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecureRandom secureRandom = new SecureRandom();
        DESKeySpec desKeySpec = new DESKeySpec(desKey);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(desKeySpec);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, secureRandom);
        byte[] decryptedData = cipher.doFinal(dataBuffer);
        return decryptedData;
    }

    public static byte[] desEncrypt(byte[] dataBuffer, byte[] desKey) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecureRandom secureRandom = new SecureRandom();
        DESKeySpec dksDES = new DESKeySpec(desKey);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(dksDES);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, secureRandom);
        byte[] encryptedData = cipher.doFinal(dataBuffer);
        return encryptedData;
    }
}

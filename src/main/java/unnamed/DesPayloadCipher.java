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

        for (int i = 0; i < dataLength - unalignedBytes; i += 8) {
            byte[] block = new byte[8];
            System.arraycopy(buffer, i, block, 0, 8);
            decryptResult = desDecrypt(block, desKey);
            System.arraycopy(decryptResult, 0, buffer, i, 8);
        }

        System.arraycopy(buffer, 0, packet, 8, dataLength);

        return packet;
    }

    public static byte[] encryptPayload(byte[] packet, int offset) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Initialize a new byte array of 2048 bytes
        byte[] buffer = new byte[2048];

        // Derive a key from the offset using the DES algorithm
        byte[] desKey = deriveKey(offset);

        // Calculate the length of the data to be extracted
        int dataLength = packet.length - 5 - 1;

        // Copy the data to be extracted to the buffer
        System.arraycopy(packet, 5, buffer, 0, dataLength);

        // Bytes past the last full 8-byte block are left unencrypted
        int unalignedBytes = dataLength % 8;

        // Encrypt each 8-byte block of data using the DES algorithm
        for (int i = 0; i < dataLength - unalignedBytes; i += 8) {
            // Extract 8 bytes of data to be encrypted
            byte[] block = new byte[8];
            System.arraycopy(buffer, i, block, 0, 8);

            // Encrypt the extracted data using the DES algorithm
            byte[] encryptResult = desEncrypt(block, desKey);

            // Copy the encrypted data back to the buffer
            System.arraycopy(encryptResult, 0, buffer, i, 8);
        }

        // Copy the encrypted data back to the original packet
        System.arraycopy(buffer, 0, packet, 6, dataLength);

        // Store the low byte of the offset at index 5 of the packet
        packet[5] = (byte) (offset % 256);

        return packet;
    }

    public static byte[] deriveKey(int offset) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] key = new byte[8];
        byte[] keyTable = ByteTransform.hexToBytes("".getBytes(), "".length() / 2);
        byte[] encryptedMasterKey = ByteTransform.hexToBytes("".getBytes(), "".length() / 2);
        byte[] masterKey = new byte[17];
        masterKey[0] = encryptedMasterKey[3];
        masterKey[1] = encryptedMasterKey[6];
        masterKey[2] = encryptedMasterKey[1];
        masterKey[3] = encryptedMasterKey[5];
        masterKey[4] = encryptedMasterKey[7];
        masterKey[5] = encryptedMasterKey[2];
        masterKey[6] = encryptedMasterKey[4];
        masterKey[7] = encryptedMasterKey[0];
        System.arraycopy(masterKey, 0, encryptedMasterKey, 0, 8);
        masterKey = desDecrypt(encryptedMasterKey, ByteTransform.hexToBytes("".getBytes(), "".length() / 2));
        System.arraycopy(keyTable, offset - 8, key, 0, 8);
        key = desDecrypt(key, masterKey);
        return key;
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

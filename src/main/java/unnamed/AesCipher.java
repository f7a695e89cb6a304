package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts data with AES (128 bits) in CBC mode.
 */
public class AesCipher {

    private SecretKeySpec key;
    private Cipher cipher;

    public AesCipher(String encryptionKey) throws GeneralSecurityException, UnsupportedEncodingException {
        if (null == encryptionKey) {
            throw new NullPointerException("null encryption key");
        }

        byte[] RawKey = encryptionKey.getBytes("UTF-8");

        // Keep at most 16 bytes and pad the rest with 0s
        byte[] AdjustedKey = new byte[16];
        System.arraycopy(RawKey, 0, AdjustedKey, 0, Math.min(RawKey.length, AdjustedKey.length));

        this.key = new SecretKeySpec(AdjustedKey, "AES");
        this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    public byte[] encrypt(byte[] raw) throws GeneralSecurityException {
        // Zero IV
        byte[] iv = new byte[128 / 8]; // AES 128 bit (16 bytes) block size

        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

        return cipher.doFinal(raw);
    }

    public byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
        // Zero IV
        byte[] iv = new byte[128 / 8]; // AES 128 bit (16 bytes) block size
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

        return cipher.doFinal(encrypted);
    }
}

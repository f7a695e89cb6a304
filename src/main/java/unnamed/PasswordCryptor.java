/*
 * Hands out one PasswordCryptor per process through the Companion's synchronized getInstance;
 * create reaches the same object. The first call reads the AES key from the cryptor preferences
 * file, or generates a 256-bit key and saves it there Base64-encoded. encryptData prepends a
 * random IV to the GCM output (ciphertext plus tag) and decryptData splits it off again, so the
 * two must agree on the IV length and tag size.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved profiles' pins (AES-GCM, a fresh 12-byte IV in front of each result). The
 * key is made on first use on this device and kept in the app's private preferences, so the
 * encrypted pins can only be read back by this installation.
 */
public class PasswordCryptor {
    public static final Companion Companion = new Companion();

    private static final String KEY_PREFS = "com.welsanor.frsiplibrary.pref.profile.cryptor";
    private static final String KEY_NAME = "key";
    /**
     * GCM's standard 12-byte nonce; decryptData reads exactly this many leading bytes, so changing
     * it makes earlier data unreadable.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The 128-bit tag adds 16 bytes: a 5-byte pin encrypts to 12 + 5 + 16 = 33 bytes.
     */
    private static final int TAG_BITS = 128;
    /**
     * Created lazily and read or set only inside the synchronized getInstance.
     */
    private static PasswordCryptor instance;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    private PasswordCryptor(SecretKey key) {
        this.key = key;
    }

    public static final class Companion {
        private Companion() {
        }

        public synchronized PasswordCryptor getInstance(Context context) {
            if (instance == null) {
                // Only the key is kept; the application context is used once to reach the
                // preferences.
                instance = new PasswordCryptor(loadOrCreateKey(context.getApplicationContext()));
            }
            return instance;
        }
    }

    public static PasswordCryptor create(Context context) {
        return Companion.getInstance(context);
    }

    private static SecretKey loadOrCreateKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
        String encoded = prefs.getString(KEY_NAME, null);
        if (encoded != null) {
            // A stored key is reused so pins encrypted in earlier runs still decrypt.
            return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            // commit writes synchronously, so the key is saved before any pin is encrypted with
            // it.
            prefs.edit().putString(KEY_NAME, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
            return key;
        } catch (GeneralSecurityException e) {
            // Without a key no instance is made, and getInstance throws instead.
            throw new IllegalStateException("no AES key generator", e);
        }
    }

    /** IV followed by the sealed data; null when encryption fails. */
    public byte[] encryptData(byte[] plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV for every call, since GCM must not reuse an IV under one key; the same
            // pin encrypts differently each time.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            Logger2.error("PasswordCryptor: unable to encrypt: " + e);
            return null;
        }
    }

    /** The plain data, or null when it was not encrypted with this installation's key. */
    public byte[] decryptData(byte[] data) {
        // 12 bytes or fewer cannot hold any ciphertext; inputs from 13 up to 27 bytes, too short
        // for the tag, fail in doFinal and also return null.
        if (data == null || data.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read in place from the first 12 bytes of the input.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // doFinal checks the tag, so altered data or data sealed under another key throws
            // AEADBadTagException, a GeneralSecurityException, and yields null.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            Logger2.error("PasswordCryptor: unable to decrypt: " + e);
            return null;
        }
    }
}

/*
 * Companion.create must run first: it loads or makes the single AES key, and each
 * SecureDataStorage then encrypts with that key into the given SharedPrefDataStorage. putString
 * and getString share one stored layout: Base64 without line wraps of the 12-byte IV followed by
 * the GCM ciphertext and its tag. That shared layout is what lets each method read what the other
 * writes. A null value removes the name instead of storing anything.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String storage whose values are kept encrypted (AES-GCM, a fresh IV per value) in a
 * SharedPrefDataStorage. The key is made on the first use on this device and kept in the app's
 * private preferences. Keys (the names) are stored as they are; a value that cannot be decrypted
 * reads as the default.
 */
public class SecureDataStorage {
    public static final Companion Companion = new Companion();

    private static final String KEY_PREFS = "com.welsanor.frsiplibrary.pref.secure.key";
    private static final String KEY_NAME = "key";
    /**
     * GCM nonce length in bytes; getString uses it to split the IV from the ciphertext, so
     * changing it makes earlier values unreadable.
     */
    private static final int IV_LENGTH = 12;
    /**
     * Tag length in bits (16 bytes), appended by doFinal, so a 5-byte string is stored as 12 + 5 +
     * 16 = 33 bytes before Base64.
     */
    private static final int TAG_BITS = 128;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final SharedPrefDataStorage storage;
    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    private SecureDataStorage(SharedPrefDataStorage storage, SecretKey key) {
        this.storage = storage;
        this.key = key;
    }

    public static final class Companion {
        private Companion() {
        }

        public SecureDataStorage create(Context context, SharedPrefDataStorage storage) {
            return new SecureDataStorage(storage, loadOrCreateKey(context));
        }

        /**
         * Static synchronized, so two concurrent first calls in the process cannot each generate
         * and save a different key. A missing entry makes a 256-bit key and saves it with commit,
         * which blocks until written, so the key is stored before any value is encrypted with it.
         */
        private static synchronized SecretKey loadOrCreateKey(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
            String encoded = prefs.getString(KEY_NAME, null);
            if (encoded != null) {
                return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
            }
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                SecretKey key = generator.generateKey();
                prefs.edit().putString(KEY_NAME, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
                return key;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("no AES key generator", e);
            }
        }
    }

    public void putString(String name, String value) {
        if (value == null) {
            storage.remove(name);
            return;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call, because repeating an IV under the same GCM key would
            // repeat the keystream.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(UTF_8));
            // The IV goes in front of the ciphertext, so getString can recover it from the stored
            // value alone.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            storage.putString(name, Base64.encodeToString(out, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            // Failure only logs; any value stored earlier under this name stays in place.
            Logger2.error("SecureDataStorage: unable to encrypt " + name + ": " + e);
        }
    }

    public String getString(String name, String defaultValue) {
        String stored = storage.getString(name, null);
        if (stored == null) {
            return defaultValue;
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            // A value no longer than the IV has no ciphertext or tag, so it reads as the default
            // instead of reaching the cipher.
            if (in.length <= IV_LENGTH) {
                return defaultValue;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // doFinal checks the tag, so a value altered in storage or written under another key
            // throws and falls to the default.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger2.error("SecureDataStorage: unable to decrypt " + name + ": " + e);
            return defaultValue;
        }
    }
}

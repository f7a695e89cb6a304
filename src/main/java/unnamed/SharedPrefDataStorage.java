package unnamed;

import android.content.SharedPreferences;

/**
 * Plain string storage on top of one SharedPreferences file, the backing store that
 * SecureDataStorage writes its encrypted values to. Its names carry a prefix of their own, so an
 * encrypted value never takes the place of the plain one of the same name (ProfileStore's
 * password migration reads the plain names and then removes them).
 */
public class SharedPrefDataStorage {
    private static final String PREFIX = "secure:";
    private final SharedPreferences preferences;

    public SharedPrefDataStorage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(PREFIX + key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(PREFIX + key, value).apply();
    }

    public boolean contains(String key) {
        return preferences.contains(PREFIX + key);
    }

    public void remove(String key) {
        preferences.edit().remove(PREFIX + key).apply();
    }
}

package unnamed;

import android.content.SharedPreferences;

/**
 * Plain string storage on top of one SharedPreferences file, the backing store that
 * SecureDataStorage writes its encrypted values to.
 */
public class SharedPrefDataStorage {
    private final SharedPreferences preferences;

    public SharedPrefDataStorage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}

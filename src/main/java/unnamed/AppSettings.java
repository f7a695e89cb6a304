/*
 * Reads app preferences from the default SharedPreferences, with keys looked up from string
 * resources; getInstance shares one lazily created instance across callers.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings {
    private static AppSettings me;
    private Context ctx;
    private SharedPreferences prefs;
    
    public AppSettings(Context ctx){
        this.ctx = ctx.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.ctx);
    }
    
    private String getString(int key) {
        return this.ctx.getString(key);
    }
    
    public boolean isSoftVolumeEnabled() {
        return this.prefs.getBoolean(getString(R.string.pref_audio_soft_volume_key), false);
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore
     * their ctx argument and return the instance built on the first call.
     */
    public static final synchronized AppSettings getInstance(Context ctx) {
        if (AppSettings.me == null) {
            AppSettings.me = new AppSettings(ctx.getApplicationContext());
        }
        return AppSettings.me;
    }
}

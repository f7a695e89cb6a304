package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Whether the phone contacts are in a consistent state, so the process may be ended. A login sets
 * it; the main screen's exit only kills the process while it is set, so that a contact sync in
 * progress (which clears it) is not cut off. The flag survives restarts in the default
 * preferences; it is unset on a fresh install.
 */
public final class ContactSyncThread {

    static final String PREF_SYNC_COMPLETE = "com.welsanor.key.contacts.sync.complete";

    private ContactSyncThread() {
    }

    public static boolean isSyncComplete(Context context) {
        return prefs(context).getBoolean(PREF_SYNC_COMPLETE, false);
    }

    public static void setSyncComplete(Context context, boolean complete) {
        prefs(context).edit().putBoolean(PREF_SYNC_COMPLETE, complete).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}

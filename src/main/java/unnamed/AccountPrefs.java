package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The messaging (XMPP) account that the login response sets up: username, password and domain,
 * with the server's limits for group size, upload size and the disallowed file types. Kept apart
 * from ProfileStore, so that leaving messaging does not clear the SIP profile.
 */
public class AccountPrefs {
    private static final String PREFS_NAME = "com.welsanor.messaging.pref.account";
    private static final String KEY_USERNAME = "com.welsanor.messaging.pref.account.username";
    private static final String KEY_PASSWORD = "com.welsanor.messaging.pref.account.password";
    private static final String KEY_DOMAIN = "com.welsanor.messaging.pref.account.domain";
    private static final String KEY_MEMBER_COUNT = "com.welsanor.messaging.pref.account.max.member.count";
    private static final String KEY_FILE_SIZE = "com.welsanor.messaging.pref.account.max.file.size";
    private static final String KEY_TYPE = "com.welsanor.messaging.pref.account.disallowed.file.type";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveAccount(Context context, String username, String password, String domain,
                                   int memberCount, int fileSize, String type) {
        getPreferences(context).edit()
                .putString(KEY_USERNAME, username)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_DOMAIN, domain)
                .putInt(KEY_MEMBER_COUNT, memberCount)
                .putInt(KEY_FILE_SIZE, fileSize)
                .putString(KEY_TYPE, type)
                .apply();
    }

    /** Removes every value, so the getters read "" again. */
    public static void clearAccount(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    public static String getUsername(Context context) {
        return getPreferences(context).getString(KEY_USERNAME, "");
    }

    public static String getDomain(Context context) {
        return getPreferences(context).getString(KEY_DOMAIN, "");
    }

    /** The largest file (in MB) the server takes as an attachment; 0 when it set no limit. */
    public static int getMaxUploadSize(Context context) {
        return getPreferences(context).getInt(KEY_FILE_SIZE, 0);
    }

    /** True once saveAccount has stored a username, password and domain. */
    public static boolean isLoggedIn(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return !preferences.getString(KEY_USERNAME, "").isEmpty()
                && !preferences.getString(KEY_PASSWORD, "").isEmpty()
                && !preferences.getString(KEY_DOMAIN, "").isEmpty();
    }
}

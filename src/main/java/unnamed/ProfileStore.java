/*
 * Stores the signed-in user's profile. Username, address, full name, fixed extension, backup host
 * and a from-QR-code flag go in a private SharedPreferences file, while the password and two
 * derived digests go in a SecureDataStorage built over that same file. Every accessor goes through
 * getPreferences, which lazily creates both stores and, while migrationNeeded is true, moves any
 * plain-text password keys into the secure store. Missing strings read back as empty, so an empty
 * value means "not set" throughout.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class ProfileStore {
    /**
     * Both are created once by initialize and shared by every static method; the secure store
     * wraps this same preferences file.
     */
    private static SharedPreferences preferences;
    private static SecureDataStorage secureStore;

    /**
     * Stays true until a getPreferences call finds no plain password keys or finishes moving them.
     */
    public static boolean migrationNeeded = true;


    public static void initialize(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("com.welsanor.frsiplibrary.pref.profile", Context.MODE_PRIVATE);
        }

        if (secureStore == null) {
            // Needs preferences to exist first, since the secure store writes through a
            // SharedPrefDataStorage over it.
            secureStore = SecureDataStorage.Companion.create(context, new SharedPrefDataStorage(preferences));
        }
    }


    /**
     * Runs the migration through getPreferences, so a password read on its own moves plain values
     * first.
     */
    private static SecureDataStorage getSecureStore(Context context) {
        // Called only for its side effects of creating the stores and running the migration.
        getPreferences(context);
        return secureStore;
    }

    private static SharedPreferences getPreferences(Context context) {
        initialize(context);
        if (migrationNeeded) {
            migratePasswords(preferences, secureStore);
        }
        return preferences;
    }

    private static Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    private static void migratePasswords(SharedPreferences oldPreferences, SecureDataStorage newPreferences) {
        if (!migrationNeeded) {
            return;
        }
        // Rechecked on each call: when none of the three plain keys is present, the flag turns
        // false and later reads skip this method.
        migrationNeeded = oldPreferences.contains("com.welsanor.frsiplibrary.pref.profile.password")
                || oldPreferences.contains("com.welsanor.frsiplibrary.pref.profile.password.md5")
                || oldPreferences.contains("com.welsanor.frsiplibrary.pref.profile.md5.password.md5");
        if (migrationNeeded) {
            Logger2.log("Profile password migration in process");

            // Absent keys read as empty strings, so all three secure entries are written even if
            // only one plain key existed.
            String password = oldPreferences.getString("com.welsanor.frsiplibrary.pref.profile.password", "");
            String passwordMd5 = oldPreferences.getString("com.welsanor.frsiplibrary.pref.profile.password.md5", "");
            String passwordMd5Md5 = oldPreferences.getString("com.welsanor.frsiplibrary.pref.profile.md5.password.md5", "");

            // Written to the secure store before the plain keys are removed.
            newPreferences.putString("com.welsanor.frsiplibrary.pref.profile.password", password);
            newPreferences.putString("com.welsanor.frsiplibrary.pref.profile.password.md5", passwordMd5);
            newPreferences.putString("com.welsanor.frsiplibrary.pref.profile.md5.password.md5", passwordMd5Md5);

            Editor prefsEditor = oldPreferences.edit();
            prefsEditor.remove("com.welsanor.frsiplibrary.pref.profile.password");
            prefsEditor.remove("com.welsanor.frsiplibrary.pref.profile.password.md5");
            prefsEditor.remove("com.welsanor.frsiplibrary.pref.profile.md5.password.md5");
            prefsEditor.apply();
            Logger2.log("Profile password migration process finished");
            migrationNeeded = false;
        }
    }

    public static void saveProfile(Context context, String username, String password, String address) {
        // Three separate writes: the password goes to the secure store and the other two go to
        // plain preferences.
        setUsername(context, username);
        setPassword(context, password);
        setAddress(context, address);
    }

    public static boolean isProfileIncomplete(Context context) {
        // An unset field reads as "", so the profile counts as incomplete when username, password
        // or address is missing or empty.
        return getUsername(context).isEmpty() || getPassword(context).isEmpty() || getAddress(context).isEmpty();
    }

    /**
     * Writes empty values instead of removing keys. setPassword still computes its digests, so
     * they become digests of the empty password.
     */
    public static void clearProfile(Context context) {
        setUsername(context, "");
        setPassword(context, "");
        setAddress(context, "");
        setFullName(context, "");
        setFixedExtension(context, "");
        setBackupHost(context, "");
        setFromQrCode(context, false);
    }

    public static void setFixedExtension(Context context, String fixedExtension) {
        Editor editor = getEditor(context);
        editor.putString("com.welsanor.frsiplibrary.pref.profile.fixed.extension", fixedExtension);
        editor.apply();
    }

    public static String getFixedExtension(Context context) {
        return getPreferences(context).getString("com.welsanor.frsiplibrary.pref.profile.fixed.extension", "");
    }

    public static void setFullName(Context context, String fullName) {
        Editor editor = getEditor(context);
        editor.putString("com.welsanor.frsiplibrary.pref.profile.fullname", fullName);
        editor.apply();
    }

    public static String getFullName(Context context) {
        return getPreferences(context).getString("com.welsanor.frsiplibrary.pref.profile.fullname", "");
    }

    public static void setAddress(Context context, String address) {
        Editor editor = getEditor(context);
        editor.putString("com.welsanor.frsiplibrary.pref.profile.address", address);
        editor.apply();
    }

    public static String getAddress(Context context) {
        return getPreferences(context).getString("com.welsanor.frsiplibrary.pref.profile.address", "");
    }

    public static void setBackupHost(Context context, String backupHost) {
        Editor editor = getEditor(context);
        editor.putString("com.welsanor.frsiplibrary.pref.profile.backup.host", backupHost);
        editor.apply();
    }

    public static String getBackupHost(Context context) {
        return getPreferences(context).getString("com.welsanor.frsiplibrary.pref.profile.backup.host", "");
    }


    public static void setUsername(Context context, String username) {
        Editor editor = getEditor(context);
        editor.putString("com.welsanor.frsiplibrary.pref.profile.username", username);
        editor.apply();
    }


    public static String getUsername(Context context) {
        return getPreferences(context).getString("com.welsanor.frsiplibrary.pref.profile.username", "");
    }


    public static void setFromQrCode(Context context, boolean fromQrCode) {
        Editor editor = getEditor(context);
        editor.putBoolean("com.welsanor.frsiplibrary.pref.profile.from.qrcode", fromQrCode);
        editor.apply();
    }

    public static boolean isFromQrCode(Context context) {
        return getPreferences(context).getBoolean("com.welsanor.frsiplibrary.pref.profile.from.qrcode", false);
    }


    public static void setPassword(Context context, String password) {
        SecureDataStorage securePreferences = getSecureStore(context);
        securePreferences.putString("com.welsanor.frsiplibrary.pref.profile.password", password);
        // The two digests are md5Hex of the password plus a fixed suffix, and md5Hex of
        // md5Hex(password) plus the same suffix; both are recomputed on every set.
        securePreferences.putString("com.welsanor.frsiplibrary.pref.profile.password.md5", AppUtils.md5Hex(password + "@examplevendor"));
        securePreferences.putString("com.welsanor.frsiplibrary.pref.profile.md5.password.md5", AppUtils.md5Hex(AppUtils.md5Hex(password) + "@examplevendor"));
    }


    public static String getPassword(Context context) {
        return getSecureStore(context).getString("com.welsanor.frsiplibrary.pref.profile.password", "");
    }

    public static String getPasswordMd5(Context context) {
        return getSecureStore(context).getString("com.welsanor.frsiplibrary.pref.profile.password.md5", "");
    }

    public static String getPasswordMd5Md5(Context context) {
        return getSecureStore(context).getString("com.welsanor.frsiplibrary.pref.profile.md5.password.md5", "");
    }

    public static String getAccountId(Context context) {
        return getUsername(context) + "@" + getAddress(context)
                + (isFromQrCode(context) ? ":QR" : "");
    }

    /** The host the account's servers run on: the profile address the user typed. */
    public static String getServerHost(Context context) {
        return getAddress(context);
    }

    /** The user's own id in chat logs and messages: the profile username. */
    public static String getUserId(Context context) {
        return getUsername(context);
    }

    /** The user's own bare JID: the profile username at the messaging domain. */
    public static String getUserJid(Context context) {
        return getUserId(context) + "@" + AccountPrefs.getDomain(context);
    }
}

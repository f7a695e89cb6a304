package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saves and loads small objects that keep their state in a SharedPreferences file of their own
 * (named by getPrefsName).
 */
public final class PrefsHelper {

    private PrefsHelper() {
    }

    /** An object that writes its fields to, and reads them back from, its preferences file. */
    public interface PrefsKeepable {
        void writePrefs(SharedPreferences.Editor editor);

        void readPrefs(SharedPreferences prefs);

        String getPrefsName();
    }

    public static void savePrefs(Context context, PrefsKeepable keepable) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(keepable.getPrefsName(), Context.MODE_PRIVATE).edit();
        keepable.writePrefs(editor);
        editor.apply();
    }

    public static void loadPrefs(Context context, PrefsKeepable keepable) {
        keepable.readPrefs(context.getSharedPreferences(keepable.getPrefsName(), Context.MODE_PRIVATE));
    }
}

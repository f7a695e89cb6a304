/*
 * Opens the app-private preferences file named after this class; FcmHelper opens the same file to
 * store its token.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps track of user preferences.
 */
public class PreferencesHelper {

    private static final String TAG = "xq";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                PreferencesHelper.class
                        .getSimpleName(), Context.MODE_PRIVATE
        );
    }
}

package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

public class FontSizeUtils {

    /**
     * Read font size setting.
     *
     * @return font size setting.
     */
    public static int readFontSizeSetting(Context context) {
        // With no stored value the setting reads 0, meaning small. The value must have been stored
        // as an int, since getInt throws ClassCastException otherwise.
        String key = context.getString(AppResources.StringResources.pref_font_size);
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    /**
     * Convert font size setting to its integer resource value.
     */
    public static int getFontSizeDimension(Context context, int setting) {
        // Any value other than 0, 1 or 2 falls back to medium.
        switch (setting) {
            case 0: //small
                return context.getResources().getInteger(AppResources.IntegerResources.font_size_small);
            case 1: //medium
                return context.getResources().getInteger(AppResources.IntegerResources.font_size_medium);
            case 2: //large
                return context.getResources().getInteger(AppResources.IntegerResources.font_size_large);
            default:
                return context.getResources().getInteger(AppResources.IntegerResources.font_size_medium);
        }
    }

    /**
     * Get current font size setting.
     *
     * @return dimension
     */
    public static int getCurrentFontSize(Context context) {
        // Combines both steps. For example, a stored 2 gives the font_size_large integer resource.
        return getFontSizeDimension(context, readFontSizeSetting(context));
    }

}

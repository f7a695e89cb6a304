package unnamed;

import android.content.Context;
import android.content.res.Resources;

/**
 * Sizes of the system bars, read from the platform's own dimensions.
 */
public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    /**
     * The height in pixels of the navigation bar that the window loses at its bottom; 0 on a
     * device without one.
     */
    public static int getBarHeight(Context context) {
        Resources resources = context.getResources();
        int showId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (showId > 0 && !resources.getBoolean(showId)) {
            return 0;
        }
        int heightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return heightId > 0 ? resources.getDimensionPixelSize(heightId) : 0;
    }
}

package unnamed;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Small view helpers that behave the same on every API level.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Sets the view's elevation in pixels (no effect before Lollipop). */
    public static void setElevation(View view, float elevation) {
        ViewCompat.setElevation(view, elevation);
    }

    /** Replaces the view's background with a plain colour (an ARGB value, not a resource). */
    public static void setBackgroundColor(View view, int color) {
        ViewCompat.setBackground(view, new ColorDrawable(color));
    }
}

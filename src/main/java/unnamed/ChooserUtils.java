package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

/**
 * Helpers of the image chooser screens: runtime permissions, the status bar colour and the
 * keyboard.
 */
public final class ChooserUtils {

    private ChooserUtils() {
    }

    /** Permissions are asked at run time from Android 6 on. */
    public static boolean needsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean needsPermissionRequest() {
        return needsRuntimePermissions();
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkPermissions(Context context, String[] permissions) {
        return hasPermissions(context, permissions);
    }

    /** True when a permission request came back with every permission granted. */
    public static boolean areAllGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean allGranted(int[] grantResults) {
        return areAllGranted(grantResults);
    }

    /** Colours the status bar (Android 5 and later) with a colour resource; 0 leaves it. */
    public static void setStatusBarColor(Activity activity, int colorRes) {
        if (colorRes == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            Window window = activity.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
        } catch (Resources.NotFoundException e) {
            // Not a colour resource: the status bar keeps the theme's colour.
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && manager != null) {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}

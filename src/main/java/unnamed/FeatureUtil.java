package unnamed;

import android.content.Context;
import android.os.Build;

/**
 * What the running Android version asks of the app before it may use a feature: drawing over
 * other apps (the floating call view), do-not-disturb access (changing the ringer for a call),
 * and the runtime permissions of a SpecialPermissionFragment request code (OverlayPermission).
 */
public final class FeatureUtil {

    private FeatureUtil() {
    }

    /** Drawing over other apps must be allowed in the system settings (Android 6 on). */
    public static boolean requiresOverlayPermission() {
        return OverlayPermission.isRequired();
    }

    /** Changing the ringer mode needs do-not-disturb access (Android 6 on). */
    public static boolean needsNotificationPolicy() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Every runtime permission of the request code is granted. */
    public static boolean hasPermission(Context context, int requestCode) {
        return OverlayPermission.hasPermission(context, requestCode);
    }
}

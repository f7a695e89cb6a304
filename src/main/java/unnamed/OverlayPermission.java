package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * The runtime permissions behind each request code of SpecialPermissionFragment: 0 storage,
 * 1 camera (pictures), 2 microphone (voice messages), 3 microphone (push-to-talk), 4 camera
 * (video calls), 5 contacts, 7 what the app needs at start (storage, phone state, microphone),
 * 9 phone state. 6 (drawing over other apps) and 8 (do not disturb) are granted in system settings
 * screens and have no runtime permissions.
 */
public final class OverlayPermission {

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private OverlayPermission() {
    }

    public static String[] getPermissionsFor(int requestCode) {
        switch (requestCode) {
            case 0:
                return STORAGE;
            case 1:
                return join(new String[]{Manifest.permission.CAMERA}, STORAGE);
            case 2:
            case 3:
                return join(new String[]{Manifest.permission.RECORD_AUDIO}, STORAGE);
            case 4:
                return new String[]{Manifest.permission.CAMERA};
            case 5:
                return new String[]{Manifest.permission.READ_CONTACTS};
            case 7:
                return join(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO}, STORAGE);
            case 9:
                return new String[]{Manifest.permission.READ_PHONE_STATE};
            default:
                return new String[0];
        }
    }

    /** Runtime permissions exist from Android 6 (Marshmallow) on. */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Drawing over other apps has to be allowed by the user from Android 6 on. */
    public static boolean isRequired() {
        return isMarshmallowOrLater();
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        if (!isMarshmallowOrLater()) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Every permission of the request code is granted. */
    public static boolean isGranted(Context context, int requestCode) {
        return hasPermissions(context, getPermissionsFor(requestCode));
    }

    public static boolean hasPermission(Context context, int requestCode) {
        return isGranted(context, requestCode);
    }

    /** The answer of a permission request: true when it asked for something and got all of it. */
    public static boolean allGranted(int[] grantResults) {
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

    private static String[] join(String[] first, String[] second) {
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}

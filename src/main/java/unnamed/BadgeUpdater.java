package unnamed;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Shows the count of missed calls and unread chats on the app's launcher icon. Most launchers
 * take the count from the BADGE_COUNT_UPDATE broadcast; Xiaomi's takes it from the message count
 * of a posted notification (applyBadge with the notification, before it is posted).
 */
public final class BadgeUpdater {

    private static final String TAG = "BadgeUpdater";
    static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    static final String EXTRA_BADGE_COUNT = "badge_count";
    static final String EXTRA_PACKAGE_NAME = "badge_count_package_name";
    static final String EXTRA_CLASS_NAME = "badge_count_class_name";

    private BadgeUpdater() {
    }

    /**
     * Sends the count to the launcher for the app's launcher activity. Returns false when the app
     * has no launcher activity.
     */
    public static boolean applyBadge(Context context, int count) {
        ComponentName launcher = getLauncherComponent(context);
        if (launcher == null) {
            return false;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra(EXTRA_BADGE_COUNT, Math.max(0, count));
        intent.putExtra(EXTRA_PACKAGE_NAME, launcher.getPackageName());
        intent.putExtra(EXTRA_CLASS_NAME, launcher.getClassName());
        context.sendBroadcast(intent);
        return true;
    }

    /**
     * Puts the count on a notification for Xiaomi's launcher (MIUI reads the message count of
     * the notification's extraNotification), and sends the broadcast as well for other launchers.
     */
    public static void applyBadge(Context context, Notification notification, int count) {
        try {
            Field field = notification.getClass().getDeclaredField("extraNotification");
            Object extraNotification = field.get(notification);
            Method setMessageCount = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
            setMessageCount.invoke(extraNotification, count);
        } catch (Exception e) {
            Log.d(TAG, "no MIUI notification badge: " + e);
        }
        applyBadge(context, count);
    }

    /** Clears the badge. */
    public static boolean removeBadge(Context context) {
        return applyBadge(context, 0);
    }

    private static ComponentName getLauncherComponent(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch == null ? null : launch.getComponent();
    }
}

/*
 * Wraps the system NotificationManager to post and cancel notifications by id, each opening the
 * given activity when tapped.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {
    private Context context;
    public NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Notification showNotification(int drawableIcon, String labelName, String subject, String labelStatus, Class activityClass, boolean ongoingEvent, int idNotification) {
        Intent intent = new Intent(context, activityClass);
        // Request code 0 with FLAG_UPDATE_CURRENT means calls for the same activity class share
        // one PendingIntent, updated in place.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Ongoing notifications stay until cancelNotification runs, and others close when tapped.
        // labelStatus is the title, while labelName only shows as the ticker.
        builder
                .setContentTitle((CharSequence) labelStatus)
                .setSmallIcon(drawableIcon)
                .setContentIntent(pIntent)
                .setContentText(subject)
                .setTicker(labelName)
                .setOngoing(ongoingEvent)
                .setAutoCancel(!ongoingEvent);

        Notification n = builder.build();
        // Posting with an id already shown replaces that notification.
        notificationManager.notify(idNotification, n);
        return n;
    }

    public void cancelNotification(int idNotification) {
        notificationManager.cancel(idNotification);
    }
}

// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served; Google's push
// service can't be reached): a started service that hands an intent with the action MESSAGING_EVENT
// to onMessageReceived (its extras become the RemoteMessage) and one with NEW_TOKEN (extra "token")
// to onNewToken, so a test delivers a push by starting the app's service with such an intent.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called for each delivered message; the default does nothing. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the device gets a new push token; the default does nothing. */
    public void onNewToken(String token) {
    }
}

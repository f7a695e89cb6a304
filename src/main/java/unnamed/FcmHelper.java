/*
 * Manages the Firebase Cloud Messaging token for the app, with static methods that delegate to the
 * Companion singleton, which does the work. fetchToken requests the instance ID asynchronously.
 * FetchTokenCallback then turns auto-init on, saves the token in the preferences file named after
 * PreferencesHelper, optionally registers it with the server, and reports to the caller.
 * disableFcm turns auto-init off, removes the saved token and deletes the instance ID on a
 * background thread. A device counts as enabled only when the Play services check succeeds and a
 * non-empty token is saved.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps track of and stores the FCM token and other FCM related utilities.
 * Public methods:
 * 1. isPlayServicesAvailable: - Whether the operating device supports GP service/ has GP service
 * installed.
 * 2. fetchToken: - Fetch token from Google FCM servers.
 * 3. getToken: - Get the stored token.
 * 4. isFcmEnabled: - Whether FCM is enabled on this device.
 * 5. enableFcm: - Enable FCM.
 * 6. disableFcm: - Disable FCM.
 */
public final class FcmHelper {
    /**
     * Key of the token entry inside the preferences file; getTokenKey exposes it, and every read,
     * write and removal in Companion uses it.
     */
    private static final String tokenKey = "con.welsanor.frsiplibrary.fcm.FirebaseHelper" +
            ".TOKEN_KEY";

    /**
     * Single shared holder of the FCM operations; the outer static methods only forward to it.
     */
    public static final FcmHelper.Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Turns on automatic token generation on the Firebase side but leaves the saved token
         * untouched, so isEnabled may stay false until a fetch stores one.
         */
        public final void enableFcm() {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(messaging, "FirebaseMessaging.getInstance()");
            messaging.setAutoInitEnabled(true);
            Logger2.d("FCM enabled");
        }

        /**
         * Local state is cleared first and synchronously, so isEnabled reports false as soon as
         * this returns, while the instance ID deletion may still be running.
         */
        public final void disableFcm(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(messaging, "FirebaseMessaging.getInstance()");
            messaging.setAutoInitEnabled(false);
            clearToken(context);
            Logger2.d("FCM disabled");

            // deleteInstanceId blocks on network work, so it runs on its own thread; nothing waits
            // for it or reports its result.
            final Thread deleteInstanceIdThread = new Thread(
                    DeleteInstanceIdTask.INSTANCE,
                    "disableFCM"
            );

            deleteInstanceIdThread.start();
        }

        /**
         * Returns immediately, and the outcome arrives through FetchTokenCallback when the task
         * completes. callback may be null, and sendToServer decides whether the new token is
         * registered after it is stored.
         */
        public final void fetchToken(
                final Context context,
                final boolean sendToServer,
                final FcmHelper.FcmCallback callback
        ) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Logger2.d("fetching FCM token");
            final FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            Intrinsics.checkExpressionValueIsNotNull(instanceId, "FirebaseInstanceId.getInstance" +
                    "()");
            instanceId.getInstanceId().addOnCompleteListener(
                    new FetchTokenCallback<>(context, sendToServer, callback)
            );
        }

        public final void sendTokenToServer(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Logger2.d("sending token to server.");
            // Reads the token back from preferences rather than taking it as an argument, so it
            // sends whatever storeToken last saved. apply updates the in-memory preferences at
            // once, so a call right after storeToken sees the new value.
            DeviceRegistrar.registerDevice(
                    context, ProfileStore.getUsername(context),
                    this.getToken(context), true, null
            );
        }

        public final String getToken(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // A missing entry yields the empty default, which isEnabled treats as having no token.
            String s = this.getPreferences(context).getString(FcmHelper.getTokenKey(), "");
            Intrinsics.checkExpressionValueIsNotNull(s, "getFcmPreferences(contex\u2026.getString(TOKEN_KEY, \"\")");
            return s;
        }

        public final void storeToken(Context context, String token) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(token, "token");
            SharedPreferences.Editor editor = this.getPreferences(context).edit();
            editor.putString(FcmHelper.getTokenKey(), token);
            editor.apply();
            Logger2.d("FCM token stored.");
        }

        private final void clearToken(Context context) {
            SharedPreferences.Editor editor = this.getPreferences(context).edit();
            editor.remove(FcmHelper.getTokenKey());
            editor.apply();
            Logger2.d("FCM token cleared");
        }

        private final SharedPreferences getPreferences(Context context) {
            // Uses the same file name and mode as PreferencesHelper.getPreferences, so the token
            // lives in the same store as the user preferences.
            SharedPreferences preferences = context.getSharedPreferences(
                    PreferencesHelper.class
                            .getSimpleName(), Context.MODE_PRIVATE
            );
            Intrinsics.checkExpressionValueIsNotNull(preferences, "context.getSharedPrefere\u2026me, Context.MODE_PRIVATE)");
            return preferences;
        }

        public final boolean isEnabled(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // Both conditions are required: a saved token on a device whose Play services check
            // fails still yields false.
            return isPlayServicesAvailable(context) && !this.getToken(context).isEmpty();
        }

        public final boolean isPlayServicesAvailable(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // On any result other than SUCCESS, the installed services version code is logged when
            // the package exists, and false is returned either way.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context, 1000000) != ConnectionResult.SUCCESS) {
                Logger2.w("This device is not supported.");
                try {
                    Logger2.d("GP service apk version is " + context.getPackageManager()
                            .getPackageInfo
                                    ("com.google.android.gms",
                                     0).versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger2.d("No GP service found");
                    e.printStackTrace();
                }

                return false;
            }

            return true;
        }

        /**
         * Stateless, so the single INSTANCE can be reused by every disable call; an IOException is
         * printed and otherwise ignored.
         */
        static final class DeleteInstanceIdTask implements Runnable {
            public static final DeleteInstanceIdTask INSTANCE = new DeleteInstanceIdTask();

            @Override
            public final void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    Logger2.d("InstanceId deleted");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        static final class FetchTokenCallback<TResult> implements OnCompleteListener<InstanceIdResult> {
            FetchTokenCallback(final Context context, final boolean sendToServer, final FcmCallback
                    callback) {
                super();
                this.context = context;
                this.sendToServer = sendToServer;
                this.callback = callback;
            }

            @Override
            public final void onComplete(final Task<InstanceIdResult> it) {
                Intrinsics.checkParameterIsNotNull(it, "it");

                if (it.isSuccessful()) {
                    Logger2.d("fetching successful");
                    String token = null;
                    InstanceIdResult result = it.getResult();

                    // On success, a missing result or a missing token becomes the empty string, so
                    // storeToken and onSuccess never receive null.
                    if (result != null) {
                        token = result.getToken();
                    }

                    if (token == null) {
                        token = "";
                    }

                    // Order matters: the token is stored before sendTokenToServer, which reads it
                    // from preferences.
                    Companion.enableFcm();
                    Logger2.d("token fetched");
                    Companion.storeToken(this.context, token);

                    if (this.sendToServer) {
                        Companion.sendTokenToServer(this.context);
                    }

                    if (this.callback != null) {
                        this.callback.onSuccess(token);
                    }
                } else {
                    // On failure no stored state changes; the exception is only logged, and
                    // onFailure is called if a callback was given.
                    Logger2.d("fetching failed. " + it.getException());
                    if (this.callback != null) {
                        this.callback.onFailure();
                    }
                }
            }

            final Context context;
            final boolean sendToServer;
            final FcmCallback callback;
        }
    }

    /**
     * Like the other static methods except getTokenKey, this only forwards to Companion, where the
     * work and the ordering rules live.
     */
    public static final void disableFcm(Context context) {
        Companion.disableFcm(context);
    }

    public static final void fetchToken(
            Context context,
            boolean sendToServer,
            FcmHelper.FcmCallback callback
    ) {
        Companion.fetchToken(context, sendToServer, callback);
    }

    public static final String getToken(Context context) {
        return Companion.getToken(context);
    }

    public static final void enableFcm() {
        Companion.enableFcm();
    }

    public static final boolean isFcmEnabled(Context context) {
        return Companion.isEnabled(context);
    }

    public static final boolean isPlayServicesAvailable(Context context) {
        return Companion.isPlayServicesAvailable(context);
    }

    public static final String getTokenKey() {
        return tokenKey;
    }

    public interface FcmCallback {
        void onSuccess(String token);

        void onFailure();
    }
}

package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

/**
 * What the call screens ask about a call and the device around it: a running GSM call, video
 * support, conference mode, the caller's name, the transfer a call is part of, and the size of the
 * local video preview. Placing calls and the transfer records are CallManager's; this class reads
 * them in the screens' terms.
 */
public final class AddressFormatter {
    private static final AddressFormatter INSTANCE = new AddressFormatter();

    /** The last preview asked for, so refreshPreview can size it again (after a camera switch). */
    private Activity previewActivity;
    private LinphoneCore previewCore;
    private int previewMaxHeight;
    private int previewMaxWidth;
    private VideoSizeListener previewListener;

    private final Application.ActivityLifecycleCallbacks previewLifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == previewActivity) {
                previewActivity = null;
                previewListener = null;
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    public interface GsmCheckListener {
        void onNoGsmCall();

        void onGsmCallActive();
    }

    public interface VideoSizeListener {
        void onSizeChanged(int width, int height);
    }

    private AddressFormatter() {
    }

    public static AddressFormatter getInstance() {
        return INSTANCE;
    }

    // ---- GSM ----

    public static boolean isGsmCallRunning(Context context) {
        try {
            return CallManager.isGsmCallActive(context);
        } catch (SecurityException e) {
            // reading the call state needs the phone permission on recent Android versions
            return false;
        }
    }

    /** Tells the listener whether a GSM call is going on now. */
    public static void checkGsmCall(Context context, LinphoneCall call, GsmCheckListener listener) {
        if (isGsmCallRunning(context)) {
            listener.onGsmCallActive();
        } else {
            listener.onNoGsmCall();
        }
    }

    // ---- placing calls ----

    /** A call-type chooser is a dialog: it needs an activity that is still showing. */
    public static boolean shouldShowPopup(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    public void placeCall(LinphoneAddress address, boolean video) {
        try {
            CallManager.getInstance().placeCall(address, video);
        } catch (LinphoneCoreException e) {
            Logger2.error("Unable to place the call to " + address.asStringUriOnly() + ": " + e.getMessage());
        }
    }

    // ---- video ----

    /** Video is turned on in the settings (it is unless the user turned it off). */
    public static boolean supportsVideoCalls(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_video_enable_key), true);
    }

    public static boolean hasCameraSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** Sizes the local preview to fit a quarter of the screen; see CallManager.setupVideoPreview. */
    public static void startVideoPreview(Activity activity, LinphoneCore core, int maxHeight, int maxWidth,
                                         VideoSizeListener listener) {
        AddressFormatter formatter = getInstance();
        formatter.previewActivity = activity;
        formatter.previewCore = core;
        formatter.previewMaxHeight = maxHeight;
        formatter.previewMaxWidth = maxWidth;
        formatter.previewListener = listener;
        activity.getApplication().unregisterActivityLifecycleCallbacks(formatter.previewLifecycle);
        activity.getApplication().registerActivityLifecycleCallbacks(formatter.previewLifecycle);
        formatter.refreshPreview();
    }

    public void refreshPreview() {
        if (previewActivity == null || previewListener == null) {
            return;
        }
        final VideoSizeListener listener = previewListener;
        CallManager.setupVideoPreview(previewActivity.getWindowManager(), previewCore, previewMaxWidth, previewMaxHeight,
                true, new CallManager.VideoSizeListener() {
                    @Override
                    public void onSizeChanged(int width, int height) {
                        listener.onSizeChanged(width, height);
                    }
                });
    }

    // ---- the call ----

    /** The call is part of the core's conference. */
    public static boolean isConferenceMode(LinphoneCore core, LinphoneCall call) {
        return call != null && call.isInConference();
    }

    public static String getDisplayName(Context context, LinphoneCall call) {
        return CallManager.getDisplayName(context, call);
    }

    /** Not ended, failed or released. */
    public static boolean isValidCall(LinphoneCall call) {
        if (call == null) {
            return false;
        }
        LinphoneCall.State state = call.getState();
        return state != LinphoneCall.State.CallEnd && state != LinphoneCall.State.Error
                && state != LinphoneCall.State.CallReleased;
    }

    // ---- transfers (recorded by CallManager as "from:<call id>" or "to:<call id>") ----

    public boolean isTransferPending(String callId) {
        return CallManager.getInstance().hasPendingTransfer(callId);
    }

    /** The call id of the other call of the transfer. */
    public String getTransferTarget(String callId) {
        String target = CallManager.getInstance().getTransferTarget(callId);
        int colon = target.indexOf(':');
        return colon >= 0 ? target.substring(colon + 1) : target;
    }

    /** The other call is transferred to this one (rather than this one to the other). */
    public boolean isTransferToCall(String callId) {
        return CallManager.getInstance().getTransferTarget(callId).startsWith("to:");
    }
}

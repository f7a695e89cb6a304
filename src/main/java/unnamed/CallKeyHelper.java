package unnamed;

import android.view.KeyEvent;
import android.view.View;

import org.linphone.IncomingCallActivity;

/**
 * The hardware keys of phones with a keypad (the Kyocera models AppUtils.isKyoceraDevice
 * recognises). There the on-screen dial pad is hidden and the keys drive the app: left and right
 * move between the main tabs, the call key dials what the dialer holds, and on the incoming call
 * screen the call key answers and the end key declines. Digits reach the focused address field as
 * ordinary key events.
 */
public final class CallKeyHelper {

    /** Receives the left and right keys of the D-pad. */
    public interface DpadListener {
        void onLeft();

        void onRight();
    }

    private CallKeyHelper() {
    }

    /**
     * Handles a key released on the main screen. dialer may be null when the dialer has not been
     * shown. Returns true when the key was used.
     */
    public static boolean onDialpadKey(int keyCode, DialerFragment dialer, DpadListener listener) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                listener.onLeft();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                listener.onRight();
                return true;
            case KeyEvent.KEYCODE_CALL:
                View callButton = dialer == null || dialer.rootView == null ? null
                        : dialer.rootView.findViewById(AppResources3.IdRes.Call);
                if (callButton != null && callButton.isEnabled()) {
                    callButton.performClick();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /** Lets the keys reach the answer and decline buttons of the incoming call screen. */
    public static void init(IncomingCallActivity activity) {
        if (activity.answerButton != null) {
            activity.answerButton.setFocusable(true);
            activity.answerButton.requestFocus();
        }
        if (activity.rejectButton != null) {
            activity.rejectButton.setFocusable(true);
        }
    }

    /** The call key answers, the end key declines. Returns true when the key was used. */
    public static boolean onIncomingCallKey(int keyCode, KeyEvent event, IncomingCallActivity activity) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                activity.onLeftHandleTriggered();
                return true;
            case KeyEvent.KEYCODE_ENDCALL:
                activity.onRightHandleTriggered();
                return true;
            default:
                return false;
        }
    }

    /** Hides the on-screen dial pad; the phone's own keypad is used instead. */
    public static void disableDialpad(DialerFragment dialer) {
        View keypad = dialer.rootView == null ? null : dialer.rootView.findViewById(dialer.getDialerViewId());
        if (keypad != null) {
            keypad.setVisibility(View.GONE);
        }
    }
}

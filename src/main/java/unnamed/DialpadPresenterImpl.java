/*
 * Turns dialpad events into DTMF actions on the LinphoneCore. A press starts a local tone once
 * through LinphoneManager, a release stops it, and a click stops any tone and sends the digit into
 * the call when one is active. Action-button clicks go to a listener, and reset restores the
 * view's icon.
 */
package unnamed;

import android.content.Context;

import org.linphone.core.LinphoneCore;

public class DialpadPresenterImpl implements DialpadContract.DialpadPresenter {
    private static final String TAG = "vf";
    private Context context;
    private LinphoneCore core;
    private final DialpadContract.DialpadView view;
    /**
     * True from a press until the next release or click, so repeated press events do not restart
     * the tone.
     */
    private boolean dtmfPressed = false;

    private DialpadListener listener;
    public DialpadPresenterImpl(Context context, DialpadContract.DialpadView view, LinphoneCore core, DialpadListener listener) {
        this.context = context;
        this.view = view;
        // Registers with the view during construction, so the view can forward events as soon as
        // this returns.
        view.attachPresenter(this);
        this.core = core;
        this.listener = listener;
    }

    //region Contract

    @Override
    public void reset() {
        view.setFabIcon(AppResources.DrawableRes.ic_dialpad_black);
    }

    @Override
    public void onDigitClicked(String tone) {
        // Only the first character of the tag is sent, and only while in a call; otherwise the
        // click just stops the local tone.
        dtmfPressed = false;
        if (core != null) {
            core.stopDtmf();
            if (core.isIncall())
                core.sendDtmf(tone.charAt(0));
        }
    }

    @Override
    public void onDigitPressed(String tone) {
        if (!dtmfPressed) {
            if (LinphoneManager.isRunning()) {
                LinphoneManager.getInstance().playDtmf(context.getContentResolver(), tone.charAt(0));
            }
            // Set even when LinphoneManager is not running, so no further press is handled until a
            // release or click clears it.
            dtmfPressed = true;
        }
    }

    @Override
    public void onDigitReleased(String tone) {
        if (core != null) {
            core.stopDtmf();
        }
        dtmfPressed = false;
    }

    @Override
    public void onFabClicked(String number) {
        if (listener != null) {
            // The number argument is ignored; the listener decides how to place the call.
            listener.onCallRequested();
        }
    }

    //endregion

    public interface DialpadListener {
        void onCallRequested();
    }
}

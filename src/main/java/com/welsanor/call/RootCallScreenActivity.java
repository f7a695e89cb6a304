package com.welsanor.call;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

import unnamed.AppResources3;
import unnamed.AppUtils;
import unnamed.CallFragment;
import unnamed.CallFragment2;
import unnamed.CallPresenterImpl;
import unnamed.CallUtils;
import unnamed.BroadcastHelper;
import unnamed.ConferenceFragment;
import unnamed.ConferencePresenterImpl;
import unnamed.CallManager;
import unnamed.DialpadFragment;
import unnamed.DialpadPresenterImpl;
import unnamed.InCallPresenter;
import unnamed.IncomingCallFragment;
import unnamed.IncomingCallPresenter;
import unnamed.LinphoneManager;

/**
 * The call screen of the SIP apps. It shows the ringing screen for an incoming call
 * (extra INCOMING) and the in-call screen otherwise (with video when VIDEO_ENABLED is set), and
 * carries out the consultation call that the transfer screen answers with (result 5): the first
 * call is put on hold and marked as being transferred, and the consultation target is called.
 */
public abstract class RootCallScreenActivity extends CallActivity
        implements InCallPresenter.CallListener, IncomingCallPresenter.IncomingCallListener,
        DialpadPresenterImpl.DialpadListener, CallPresenterImpl.CallPresenterListener,
        ConferencePresenterImpl.ConferencePresenterListener {

    public static final String EXTRA_INCOMING = "com.welsanor.call.RootCallScreenActivity.INCOMING";
    public static final String EXTRA_VIDEO_ENABLED = "com.welsanor.call.RootCallScreenActivity.VIDEO_ENABLED";
    public static final String EXTRA_OPEN_CALL_LIST = "com.welsanor.call.RootCallScreenActivity.OPEN_CALL_LIST";

    private static final String EXTRA_CONSULT_FROM = "com.welsanor.call.transfer.TransferActivity.CONSULTATE_FROM_CALL_ID";
    private static final String EXTRA_CONSULT_NAME = "com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NAME";
    private static final String EXTRA_CONSULT_NUMBER = "com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NUMBER";

    private FrameLayout container;
    /** The answer and decline buttons of the ringing screen, over its fragment. */
    private LinearLayout ringingButtons;
    private IncomingCallPresenter incomingPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        container.setId(android.R.id.content + 1);
        setContentView(container);
        ringingButtons = new LinearLayout(this);
        ringingButtons.addView(ringingButton(AppResources3.IdRes.answerCall, AppResources3.DrawableRes.call_answer,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        incomingPresenter.answerCall();
                    }
                }));
        ringingButtons.addView(ringingButton(AppResources3.IdRes.rejectCall, AppResources3.DrawableRes.call_reject,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        incomingPresenter.handleDecline();
                    }
                }));
        int statusBarColor = initCallFragment();
        AppUtils.setStatusBarColor(this, statusBarColor == 0 ? android.R.color.black : statusBarColor);
        showCall(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showCall(null);
    }

    /** The in-call screen's main colour, as a colour value. */
    protected abstract int getPrimaryColor();

    /** The colour resource of the status bar. */
    protected abstract int initCallFragment();

    /**
     * Shows call, or else the call that is going on: ringing or in-call. With no call left the
     * screen closes.
     */
    private void showCall(LinphoneCall call) {
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (core == null || core.getCallsNb() == 0) {
            finish();
            return;
        }
        for (LinphoneCall ringing : core.getCalls()) {
            // a call waiting while another one talks is not the core's current call
            if (call == null && getIntent().getBooleanExtra(EXTRA_INCOMING, false) && CallManager.isIncomingRinging(ringing)) {
                call = ringing;
            }
        }
        if (call == null) {
            call = core.getCurrentCall();
        }
        if (call == null) {
            LinphoneCall[] calls = core.getCalls();
            call = calls.length > 0 ? calls[0] : null;
        }
        if (call == null) {
            finish();
            return;
        }
        Fragment fragment;
        if (getIntent().getBooleanExtra(EXTRA_OPEN_CALL_LIST, false)) {
            // the calls still going on after the shown one ended (the main screen's CALL_LIST)
            getIntent().removeExtra(EXTRA_OPEN_CALL_LIST);
            CallFragment2 listFragment = new CallFragment2();
            new CallPresenterImpl(this, listFragment, core, call, this);
            fragment = listFragment;
        } else if (getIntent().getBooleanExtra(EXTRA_INCOMING, false) && CallManager.isIncomingRinging(call)) {
            IncomingCallFragment incomingFragment = new IncomingCallFragment();
            incomingPresenter = new IncomingCallPresenter(this, incomingFragment, core, call, true, this);
            fragment = incomingFragment;
        } else {
            CallFragment callFragment = CallFragment.newInstance(getPrimaryColor());
            new InCallPresenter(this, callFragment, core, call,
                    getIntent().getBooleanExtra(EXTRA_VIDEO_ENABLED, false), true, getRootService(), this);
            fragment = callFragment;
        }
        CallManager.getInstance().setCurrentCall(call);
        getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commitAllowingStateLoss();
        container.removeView(ringingButtons);
        if (fragment instanceof IncomingCallFragment) {
            container.addView(ringingButtons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
    }

    private ImageView ringingButton(int id, int icon, View.OnClickListener onClick) {
        ImageView button = new ImageView(this);
        button.setId(id);
        button.setImageResource(icon);
        button.setOnClickListener(onClick);
        return button;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CallManager.TRANSFER_REQUEST_CODE && resultCode == CallManager.TRANSFER_REQUEST_CODE && data != null) {
            startConsultation(data.getStringExtra(EXTRA_CONSULT_FROM), data.getStringExtra(EXTRA_CONSULT_NAME),
                    data.getStringExtra(EXTRA_CONSULT_NUMBER));
        }
    }

    /** Holds the call being transferred and calls the consultation target. */
    private void startConsultation(String fromCallId, String name, String number) {
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (core == null || number == null || number.isEmpty()) {
            return;
        }
        LinphoneCall current = core.getCurrentCall();
        try {
            LinphoneAddress address = core.interpretUrl(number);
            if (name != null && !name.isEmpty()) {
                address.setDisplayName(name);
            }
            CallManager.getInstance().placeCall(address, false);
            if (current != null) {
                core.pauseCall(current);
            }
            // both calls name the other by call id (InCallPresenter.updateTransferState looks it up)
            String toCallId = CallManager.getInstance().getCurrentCall().getCallLog().getCallId();
            CallManager.getInstance().setTransferTarget(fromCallId, "to:" + toCallId);
            CallManager.getInstance().setTransferTarget(toCallId, "from:" + fromCallId);
        } catch (LinphoneCoreException e) {
            CallManager.getInstance().clearTransfer(fromCallId);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Ringing screen

    @Override
    public void onCallShown(LinphoneCall linphoneCall) {
        CallManager.getInstance().setCurrentCall(linphoneCall);
    }

    /** Accepts the call, with video when the caller offers it and video calls are auto-accepted. */
    @Override
    public void onCallAnswered(LinphoneCall linphoneCall) {
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (core == null) {
            return;
        }
        LinphoneCallParams params = core.createCallParams(null);
        boolean video = linphoneCall.getRemoteParams() != null && linphoneCall.getRemoteParams().getVideoEnabled()
                && LinphoneManager.getInstance().isVideoAutoAccept();
        params.setVideoEnabled(video);
        if (!LinphoneManager.getInstance().acceptCallWithParams(linphoneCall, params)) {
            return;
        }
        getIntent().removeExtra(EXTRA_INCOMING);
        getIntent().putExtra(EXTRA_VIDEO_ENABLED, video);
        showCall(linphoneCall);
    }

    @Override
    public void onRingingStopped() {
        notifyCallFragmentIfActive();
    }

    @Override
    public void onWebOverlayShown() {
        notifyCallFragment();
    }

    @Override
    public void onWebOverlayHidden() {
        notifyCallFragmentIfActive();
    }

    // In-call screen

    /** The remote video shows: the screen stays on while it does. */
    @Override
    public void onCallRetry() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** The video is gone (audio only): the screen may turn off again. */
    @Override
    public void onCallRecovered() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean isWebAllowed() {
        return true;
    }

    @Override
    public void onCallSelected(LinphoneCall call) {
        showCall(call);
    }

    /** The transfer button: InCallPresenter.startTransfer hands over the call id to transfer. */
    @Override
    public void onTransferTargetChanged(String transferTarget) {
        onTransferRequested(transferTarget);
    }

    @Override
    public void onSpeakerChanged(boolean speakerOn) {
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (core != null) {
            core.enableSpeaker(speakerOn);
        }
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, boolean callIsEstablished) {
        if (callIsEstablished) {
            CallManager.getInstance().setCurrentCall(call);
        }
    }

    @Override
    public void onControlsShown() {
        // The call controls draw over the screen themselves.
    }

    @Override
    public void onControlsHidden() {
        // As onControlsShown.
    }

    @Override
    public void onCallEnded() {
        // Another call (held, or a consultation) takes the screen; with none left it closes.
        showCall(null);
    }

    /** The dialpad button of the in-call screen: the DTMF pad takes the screen. */
    @Override
    public void onCallDismissed() {
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (core == null) {
            finish();
            return;
        }
        DialpadFragment dialpadFragment = new DialpadFragment();
        new DialpadPresenterImpl(this, dialpadFragment, core, this);
        getSupportFragmentManager().beginTransaction().replace(container.getId(), dialpadFragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    // DTMF pad

    /** The pad's call button: back to the in-call screen. */
    @Override
    public void onCallRequested() {
        getSupportFragmentManager().popBackStack();
        showCall(null);
    }

    // Call list and local conference

    /** A call of the list was tapped (and resumed when it was held): it takes the screen. */
    @Override
    public void onCallClicked(int position) {
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (core != null && position < CallUtils.getAllCalls(core).size()) {
            showCall(CallUtils.getAllCalls(core).get(position));
        }
    }

    @Override
    public void onTransferRequested(String callId) {
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (core != null) {
            CallManager.getInstance().startTransfer(this, BroadcastHelper.findCallById(core, callId));
        }
    }

    @Override
    public void onCallResumed(LinphoneCall resuming) {
        CallManager.getInstance().setCurrentCall(resuming);
    }

    /** The calls were merged: the local conference takes the screen. */
    @Override
    public void onConferenceMerged() {
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (core == null) {
            return;
        }
        ConferenceFragment conferenceFragment = new ConferenceFragment();
        new ConferencePresenterImpl(this, conferenceFragment, core, getRootService(), this);
        getSupportFragmentManager().beginTransaction().replace(container.getId(), conferenceFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onConferenceEntered() {
        if (getRootService() != null) {
            getRootService().updateCallNotification();
        }
    }

    @Override
    public void onConferenceToggled() {
        if (getRootService() != null) {
            getRootService().updateCallNotification();
        }
    }
}

/*
 * Drives the call list. It keeps a snapshot of the core's calls and the chosen active call, pushes
 * both to the view, and turns row actions into LinphoneCore operations. View positions index the
 * snapshot from the last refresh, so it must match what the view shows. Only reset, setActiveCall
 * and onHoldClick re-read the calls; the other actions do not refresh the list themselves.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.linphone.InCallActivity;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

public class CallPresenterImpl implements CallContract2.CallPresenter {

    private final CallContract2.CallView view;
    private CallPresenterListener listener;

    private static final String logTag = "vn";

    private List<LinphoneCall> calls;
    private LinphoneCall activeCall;
    private LinphoneCore core;
    private Context context;

    public CallPresenterImpl(Context context, CallContract2.CallView view, LinphoneCore core, LinphoneCall activeCall, CallPresenterListener listener) {

        this.context = context;
        this.view = view;
        // Registers itself with the view, so constructing this object is what wires the pair
        // together.
        this.view.attachPresenter(this);

        this.core = core;
        this.listener = listener;

        // Initial snapshot; nothing is drawn until reset or setActiveCall calls refreshCalls.
        calls = CallUtils.getAllCalls(this.core);
        this.activeCall = activeCall;
    }

    @Override
    public void reset() {
        refreshCalls();
    }

    private void refreshCalls() {
        calls = CallUtils.getAllCalls(core);
        // Hands over the list itself, not a copy, so view and presenter index the same object.
        view.showCalls(calls, activeCall);
    }

    @Override
    public void setActiveCall(LinphoneCall call) {
        activeCall = call;
        refreshCalls();
    }

    @Override
    public void onCallClick(int position) {

        LinphoneCall call = calls.get(position);
        // A tap resumes a call that is not active, unless it is still ringing in and must be
        // answered instead. The listener hears of the click in every case.
        if (!CallUtils.isCallActive(call) && call.getState() != LinphoneCall.State.IncomingReceived) {
            core.resumeCall(calls.get(position));
        }

        if(listener != null)
            listener.onCallClicked(position);
    }

    @Override
    public void onHoldClick(int position) {

        LinphoneCall call = calls.get(position);

        // Toggle the call
        if (call != null && CallUtils.isCallActive(call)) {
            // An active conference member is taken out of the conference rather than paused. If
            // the conference size then reads 1 or 0, the local side leaves it too. Example: a size
            // of 2 after removal keeps the conference, a size of 1 ends it.
            if (call.isInConference()) {
                core.removeFromConference(call);

                if (core.getConferenceSize() <= 1) {
                    core.leaveConference();
                }
            } else {
                core.pauseCall(call);

                // If video, let's show the call
                boolean isVideo = CallUtils.isCallVideo(call);
                // After pausing, the call is made visible when video is enabled globally or the
                // call itself has video.
                if (InCallActivity.videoEnabled || isVideo)
                    CallUtils.setCallVisible(call, true);
            }
        }

        // If not in a call and only one possible to resume, then include that call
        else {
            // Shadows the field: this list holds only the calls the core reports as Paused.
            List<LinphoneCall> calls = CallUtils.getCallsInStates(core, Arrays.asList(LinphoneCall.State.Paused));

            // If there's only one paused, let's resume it
            if (calls.size() == 1) {
                LinphoneCall target = calls.get(0);
                // With exactly one paused call, it is resumed only if it is the tapped call.
                // Tapping a different inactive call while one other call is paused does nothing.
                if ((call != null && target.equals(call)) || call == null) {

                    core.resumeCall(target);
                    if(listener != null)
                        listener.onCallResumed(target);
                }
            }

            // Otherwise, let's resume the one we selected
            else if (call != null) {
                // With zero or several paused calls, the tapped call is resumed directly.
                core.resumeCall(call);
                if(listener != null)
                    listener.onCallResumed(call);
            }
        }

        // Refreshes on every path, so hold icons follow the new call states.
        refreshCalls();
    }

    @Override
    public void onEndClick(int position) {
        // No refresh here; the row stays until the next reset or setActiveCall.
        core.terminateCall(calls.get(position));
    }

    @Override
    public void onAnswerClick(int position) {

        LinphoneCall call = calls.get(position);

        try {
            // A failed accept is only logged, and the listener is still told of the click.
            core.acceptCall(call);
        } catch (LinphoneCoreException e) {
            Log.e(logTag, "Unable to accept call", e);
        }

        if(listener != null)
            listener.onCallClicked(position);
    }

    @Override
    public void onDeclineClick(int position) {
        core.terminateCall(calls.get(position));
    }

    @Override
    public void onTransferClick(int position) {

        // Calls the interface to create a transfer
        if(listener != null) {
            // Nothing happens without a listener. The call is passed as its call-log id, the same
            // key the adapter uses for pending-transfer lookups.
            LinphoneCall call = calls.get(position);
            String callId = call.getCallLog().getCallId();
            listener.onTransferRequested(callId);
        }
    }

    @Override
    public void onMergeClick(int position) {

        LinphoneCall call = calls.get(position);
        boolean activeCallIsDolby = CallUtils.isDolbyCall(activeCall);
        boolean requestCallIsDolby = CallUtils.isDolbyCall(call);

        // Merging is refused with an error toast when either the tapped call or the active call is
        // flagged. Otherwise the tapped call joins the conference, followed by the active call if
        // it is not in it already. activeCall must be non-null here, since isInConference is
        // called on it.
        if (activeCallIsDolby || requestCallIsDolby) {
            view.showError("Cannot merge dolby calls.");
        } else {
            core.addToConference(call);

            if (!activeCall.isInConference())
                core.addToConference(activeCall);

            if(listener != null)
                listener.onConferenceMerged();
        }
    }

    public interface CallPresenterListener {

        void onCallClicked(int position);

        void onTransferRequested(String callId);

        void onCallResumed(LinphoneCall resuming);

        void onConferenceMerged();
    }
}

/*
 * Turns conference-screen actions into LinphoneCore conference operations and pushes conference
 * state to the view. refreshView is reached through reset on each resume. It re-reads the members,
 * sets the hold icon from whether the local side is in the conference, and shows the count and the
 * time since the tracker's call start. Participant positions index the list from that last
 * refresh. With a root service, the first participant is made its active call and its notification
 * updated.
 */
package unnamed;

import android.content.Context;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.linphone.RootService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class ConferencePresenterImpl implements ConferenceContract2.ConferencePresenter {

    private final ConferenceContract2.ConferenceView view;
    private ConferencePresenterListener listener;

    private static final String logTag = "vr";

    private List<LinphoneCall> participants;
    private LinphoneCore core;
    private RootService rootService;
    private Context context;

    public ConferencePresenterImpl(Context context, ConferenceContract2.ConferenceView view, LinphoneCore core, RootService rootService, ConferencePresenterListener listener) {

        this.context = context;
        this.view = view;
        this.view.attachPresenter(this);

        this.core = core;
        this.listener = listener;
        this.rootService = rootService;

        participants = CallUtils.getConferenceCalls(this.core);
    }

    @Override
    public void reset() {
        refreshView();
    }

    @Override
    public void onMergeClicked() {
        // The pause icon is set right after enterConference without checking the result.
        core.enterConference();
        view.setHoldIcon(R.drawable.ic_pause_white_big);

        if (listener != null)
            listener.onConferenceEntered();
    }

    @Override
    public void onParticipantRemoved(int position) {

        // Pause the current call if it is outside the conference
        LinphoneCall current = null;
        // current stays null when there is no current call or when that call is itself in the
        // conference; in those cases nothing is paused or resumed.
        if (core.getCurrentCall() != null) {
            if (!core.getCurrentCall().isInConference()) {
                current = core.getCurrentCall();
                core.pauseCall(current);
            }
        }

        // Remove the participant from the conference and resume the current call
        core.removeFromConference(participants.get(position));
        if (current != null) {
            core.resumeCall(current);
        }

        if (rootService != null)
            rootService.updateCallNotification();
    }

    @Override
    public void onParticipantTerminated(int position) {
        // No refresh here; the list updates on the next refreshView.
        core.terminateCall(participants.get(position));
    }

    @Override
    public void refreshView() {

        participants = CallUtils.getConferenceCalls(core);
        view.showParticipants(participants);

        // Set hold button based on state
        if (core.isInConference()) {
            view.setHoldIcon(R.drawable.ic_pause_white_big);
        } else {
            view.setHoldIcon(R.drawable.ic_resume_white_big);
        }

        view.setParticipantCount(participants.size());

        // Timer
        long starttime = CallManager.getCallTracker().getCallStartTime();
        // Elapsed time comes from the tracker's call start time, not from the conference members,
        // and toSeconds truncates. Example: a start 65999 ms ago gives 65 seconds.
        long diff = System.currentTimeMillis() - starttime;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);

        view.setDuration(seconds);

        // The notification follows the first participant only when there is more than one
        // participant and the local side is in the conference.
        if (rootService != null && participants.size() > 1 && core.isInConference()) {

            rootService.setActiveCall(participants.get(0));
            rootService.updateCallNotification();
        }
    }

    @Override
    public void onHoldToggled() {

        // Take us in/out of the conference
        if (core.isInConference()) {
            core.leaveConference();
            view.setHoldIcon(R.drawable.ic_resume_white_big);
        } else {
            core.enterConference();
            view.setHoldIcon(R.drawable.ic_pause_white_big);
        }

        if (listener != null)
            listener.onConferenceToggled();

        // Unlike refreshView, this runs whichever way the toggle went, and uses the participant
        // list from the last refresh.
        if (rootService != null && participants.size() > 1) {

            rootService.setActiveCall(participants.get(0));
            rootService.updateCallNotification();
        }
    }

    @Override
    public void onEndConference() {
        core.terminateConference();
    }

    public interface ConferencePresenterListener {

        void onConferenceEntered();

        void onConferenceToggled();
    }
}

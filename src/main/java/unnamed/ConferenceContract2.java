/*
 * Defines the conference screen contract. The view shows participants, hold icon, elapsed seconds
 * and participant count. The presenter handles merge, removing or ending a participant, hold
 * toggling and ending the conference.
 */
package unnamed;

import java.util.List;

import org.linphone.core.LinphoneCall;

public interface ConferenceContract2 {

    interface ConferenceView extends MvpView<ConferencePresenter> {

        void showParticipants(List<LinphoneCall> participants);

        void setHoldIcon(int holdResId);

        void setDuration(long time);

        void setParticipantCount(int participantCount);
    }

    interface ConferencePresenter extends Resettable {

        void onMergeClicked();

        void onParticipantRemoved(int position);

        void refreshView();

        void onParticipantTerminated(int position);

        void onHoldToggled();

        void onEndConference();
    }
}

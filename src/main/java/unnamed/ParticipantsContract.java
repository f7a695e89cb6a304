package unnamed;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * The participant list of a conference (ParticipantsFragment) and its presenter
 * (ParticipantListPresenter): the list, the selection of participants for the contextual actions,
 * and the actions on everybody or on the non-admin participants.
 */
public interface ParticipantsContract {

    /** What the presenter shows. */
    interface View {
        boolean isActive();

        void setPresenter(Presenter presenter);

        void setRefreshing2(boolean refreshing);

        void showParticipants(ArrayList<ConferenceParticipant> participants);

        void refreshParticipantAt(int position);

        void refreshParticipants();

        /** The list could not be shown (empty or failed): the message, and a tap to retry. */
        void showError(String message);
    }

    /** The list screen as a fragment of its activity. */
    interface View2 extends View {
        Activity getHostActivity();
    }

    interface Presenter {
        /** The screen started: follow the conference's changes. */
        void start();

        /** The screen came back: load the participants again. */
        void resume();

        void stop();

        void refresh();

        void onErrorLayoutClick();

        /** A tap in selection mode: select or unselect the participant. */
        void onParticipantClick(int position);

        /** A long press: start selection mode with the participant; false when already in it. */
        boolean onParticipantLongClick(AppCompatActivity activity, int position);

        boolean isSelectionMode();

        boolean isParticipantChecked(int position);

        void onMuteClick(int position);

        void muteAll();

        void unmuteAll();

        void kickAll();

        void muteNonAdmins();

        void unmuteNonAdmins();

        void kickNonAdmins();

        void onViewFinished();
    }
}

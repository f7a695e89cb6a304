/*
 * Makes the participants screen build its adapter as an AppParticipantAdapter, passing the
 * context, participant list and listener through, and use colorPrimary as its theme.
 */
package unnamed;

import android.content.Context;

import com.welsanor.inc.inteam.R;

import java.util.ArrayList;

public final class AppParticipantsFragment extends ParticipantsFragment {

    @Override
    public ParticipantAdapter createAdapter(Context context, ArrayList<ConferenceParticipant> participants, ParticipantAdapter.ParticipantListener listener) {
        return new AppParticipantAdapter(context, participants, listener);
    }

    @Override
    public int getThemeRes() {
        return R.color.colorPrimary;
    }
}

/*
 * Participant adapter that forwards context, participants and listener to ParticipantAdapter and
 * reports colorPrimary as its theme.
 */
package unnamed;

import android.content.Context;

import com.welsanor.inc.inteam.R;

import java.util.ArrayList;

public final class AppParticipantAdapter extends ParticipantAdapter {

    public AppParticipantAdapter(Context mContext, ArrayList<ConferenceParticipant> mParticipants,
             ParticipantAdapter.ParticipantListener mListener) {
        super(mContext, mParticipants, mListener);
    }


    @Override
    public int getThemeRes() {
        return R.color.colorPrimary;
    }
}

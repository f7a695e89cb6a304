/*
 * Shows a conference: a header with participant count and running duration, the participant list,
 * and hold and end controls. Every user action goes to the presenter. The fragment only draws what
 * the presenter pushes back through showParticipants, setHoldIcon, setParticipantCount and
 * setDuration. onResume calls presenter.reset(), so setPresenter must have run and the views from
 * onViewCreated must exist before the first resume.
 */
package unnamed;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.linphone.core.LinphoneCall;
import android.support.v4.view.ViewCompat;

public class ConferenceFragment extends BaseFragment2 implements ConferenceContract2.ConferenceView {

    private ConferenceContract2.ConferencePresenter presenter;
    private ConferenceAdapter2 adapter;

    /**
     * Adapter rows report through this listener; positions pass unchanged to the presenter, which
     * must be set before any tap.
     */
    private ConferenceActionListener listener = new ConferenceActionListener() {

        @Override
        public void onMergeClicked() {
            presenter.onMergeClicked();
        }

        @Override
        public void onParticipantRemoved(int position) {
            presenter.onParticipantRemoved(position);
        }

        @Override
        public void onParticipantTerminated(int position) {
            presenter.onParticipantTerminated(position);
        }
    };

    private Chronometer durationTimer;
    private RecyclerView recyclerView;
    private View header;
    private View optionsLayout;
    private FrameLayout holdFrame, endFrame;
    private ImageView holdIcon;
    private TextView participantsText;

    @Override
    public void attachPresenter(ConferenceContract2.ConferencePresenter presenter) {
        // Cast to its own parameter type; this only stores the presenter.
        setPresenter((ConferenceContract2.ConferencePresenter) presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstances) {
        View rootView = inflater.inflate(R.layout.fragment_more_conference, viewGroup, false);
        return rootView;
    }

    @Override
    public void onViewCreated(Bundle savedInstances) {
        super.onViewCreated(savedInstances);

        header = getRootView().findViewById(R.id.rlConferenceHeader);
        optionsLayout = getRootView().findViewById(R.id.llConferenceOptions);

        recyclerView = (RecyclerView) getRootView().findViewById(R.id.rvMoreConference);
        holdFrame = (FrameLayout) getRootView().findViewById(R.id.flHoldConference);
        endFrame = (FrameLayout) getRootView().findViewById(R.id.flEndConference);

        holdIcon = (ImageView) getRootView().findViewById(R.id.ivHoldConference);
        participantsText = (TextView) getRootView().findViewById(R.id.tvParticipants);
        durationTimer = (Chronometer) getRootView().findViewById(R.id.cDuration);

        recyclerView.setLayoutManager(new LinearLayoutManager(getHostContext()));

        // Hold and end act on the whole conference rather than on one participant.
        holdFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onHoldToggled();
            }
        });

        endFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onEndConference();
            }
        });

        // Header
        ViewCompat.setElevation(header, 10.0F);
        // Raises the header and options bar above the participant cards, which the adapter sets to
        // elevation 5.
        ViewCompat.setElevation(optionsLayout, 10.0F);
    }

    @Override
    public void onResume() {
        super.onResume();

        presenter.reset();
    }

    public void setPresenter(ConferenceContract2.ConferencePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showParticipants(List<LinphoneCall> participants) {
        // A fresh adapter on every update, so each row is rebound from the new list.
        adapter = new ConferenceAdapter2(getHostContext(), participants, LinphoneManager.getCoreIfAvailable(), listener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setHoldIcon(int holdResId) {
        holdIcon.setImageResource(holdResId);
    }

    @Override
    public void setParticipantCount(int participantCount) {
        // Concatenating with "" yields the decimal text. setText(int) would instead treat the
        // count as a string resource id.
        participantsText.setText("" + participantCount);
    }

    @Override
    public void setDuration(long time) {
        // time is in seconds; the base is back-dated so the chronometer shows it and keeps
        // counting. Example: 125 gives base = now - 125000 and a display of 02:05.
        durationTimer.setBase(SystemClock.elapsedRealtime() - time * 1000L);
        durationTimer.start();
    }

    public interface ConferenceActionListener {
        void onMergeClicked();

        void onParticipantRemoved(int position);

        void onParticipantTerminated(int position);
    }
}

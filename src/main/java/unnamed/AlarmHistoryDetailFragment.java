/*
 * Shows one alarm record on a detail screen. After the layout is inflated, it finds the six text
 * views and takes the record from the list MissedCallCounter holds for the current user and list
 * type. It then fills the views from that record. The record is chosen by the list position and
 * missed-only flag passed in the arguments.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsanor.inc.inteam.R;

public class AlarmHistoryDetailFragment extends BaseFragment2 {
    private TextView timeView;
    private TextView alertCodeView;
    private TextView categoryView;
    private TextView operationCodeView;
    private TextView descriptionView;
    private TextView missedView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm_history_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        timeView = (TextView) getView().findViewById(R.id.tvAlarmHistoryTime);
        alertCodeView = (TextView) getView().findViewById(R.id.tvAlarmHistoryAlertCode);
        categoryView = (TextView) getView().findViewById(R.id.tvAlarmHistoryCategory);
        operationCodeView = (TextView) getView().findViewById(R.id.tvAlarmHistoryOperationCode);
        descriptionView = (TextView) getView().findViewById(R.id.tvAlarmHistoryDescription);
        missedView = (TextView) getView().findViewById(R.id.tvAlarmHistoryIsMissed);

        // The arguments must carry the clicked row's position and flag. The flag picks the same
        // list the history screen showed, because the key is the username with the flag appended;
        // for example, user1 and true give user1true.
        int recordPosition = getArguments().getInt("position");
        boolean isMissedCall = getArguments().getBoolean("isMissedCall");
        String mapKey = ProfileStore.getUsername(getActivity()) + isMissedCall;

        AlarmRecord record = (AlarmRecord) MissedCallCounter.getInstance().getList(mapKey).get(recordPosition);

        showRecord(record);
    }

    public void showRecord(AlarmRecord record) {
        timeView.setText(record.getTime());
        alertCodeView.setText(record.getAlertCode());
        categoryView.setText(record.getCategory());
        operationCodeView.setText(record.getOperationCode());
        descriptionView.setText(record.getDescription());

        // For records whose missed flag is false, the missed marker is removed from layout with
        // GONE rather than just hidden.
        if (record.isMissed()) {
            missedView.setVisibility(View.VISIBLE);
        } else {
            missedView.setVisibility(View.GONE);
        }
    }
}

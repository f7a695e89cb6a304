package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welsanor.inc.inteam.R;

import java.util.List;

/**
 * Rows of the alarm history: time, description and category of each alarm, the time in red for
 * a missed one. The list is the one MissedCallCounter keeps, so notifyDataSetChanged shows pages
 * added to it.
 */
public class AlarmHistoryAdapter extends ArrayAdapter<AlarmRecord> {
    private final int layoutResId;
    private final LayoutInflater inflater;

    public AlarmHistoryAdapter(Context context, int layoutResId, List<AlarmRecord> records) {
        super(context, layoutResId, records);
        this.layoutResId = layoutResId;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(layoutResId, parent, false);
        AlarmRecord record = getItem(position);
        TextView timeView = (TextView) row.findViewById(R.id.alarmTime);
        TextView descriptionView = (TextView) row.findViewById(R.id.alarmDescription);
        TextView categoryView = (TextView) row.findViewById(R.id.alarmCategory);
        timeView.setText(record.getTime());
        timeView.setTextColor(record.isMissed() ? Color.RED : Color.DKGRAY);
        descriptionView.setText(record.getDescription());
        categoryView.setText(record.getCategory());
        return row;
    }
}

/*
 * Binds call log entries to contact rows: the name as title, the address in the chronometer slot,
 * a direction icon and a relative date. Dates show as a short time for today, a localized word for
 * yesterday, or a medium date otherwise. Each is judged against the device's current calendar at
 * bind time.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * A simple adapter for a list of {@link CallLogEntry} items.
 */
public class CallHistoryAdapter extends BaseContactAdapter {
    private List<CallLogEntry> history;
    private int missedIcon;
    private int outgoingIcon;
    private int incomingIcon;

    public CallHistoryAdapter(Context context, List<CallLogEntry> history, ContactPickerFragment.ContactClickListener listener) {
        super(context, listener);
        this.history = history;
        missedIcon = R.drawable.call_status_missed;
        outgoingIcon = R.drawable.call_status_outgoing;
        incomingIcon = R.drawable.call_status_incoming;
    }

    @Override
    public int getItemCount() {
        return history.size();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        CallLogEntry entry = history.get(position);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(entry.getTimestamp());

        holder.subtitleChronometer.setText(entry.getAddress());
        holder.statusText.setText(formatDate(date));

        // Missed is checked only for incoming entries; an entry that is not incoming gets the
        // outgoing icon whatever its missed flag.
        if (entry.isIncoming()) {
            if (entry.isMissed())
                holder.iconView.setImageResource(missedIcon);
            else
                holder.iconView.setImageResource(incomingIcon);
        } else
            holder.iconView.setImageResource(outgoingIcon);

        holder.titleText.setText(entry.getDisplayName());
        holder.subtitleText.setVisibility(View.GONE);
    }

    @SuppressLint("SimpleDateFormat")
    private String formatDate(Calendar date) {
        String result;
        // Example: an entry from today at 14:05 shows a short time such as 2:05 PM, one from the
        // previous calendar day shows the yesterday string, and anything older shows a medium
        // date.
        if (isToday(date)) {
            DateFormat format = DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
            result = format.format(date.getTime());
        } else if (isYesterday(date)) {
            result = context.getString(R.string.yesterday);
        } else {
            DateFormat format = DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
            result = format.format(date.getTime());
        }

        return result;
    }

    private boolean isSameDay(Calendar c1, Calendar c2) {
        // Era and year are compared as well, because day-of-year alone repeats every year; a null
        // argument on either side gives false.
        return c1 != null && c2 != null &&
                c1.get(Calendar.ERA) == c2.get(Calendar.ERA) &&
                c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    private boolean isToday(Calendar date) {
        return isSameDay(date, Calendar.getInstance());
    }

    private boolean isYesterday(Calendar date) {
        Calendar yesterday = Calendar.getInstance();
        // Calendar arithmetic rolls across month and year ends, so on 1 January the target day is
        // 31 December of the previous year.
        yesterday.add(Calendar.DATE, -1);

        return isSameDay(date, yesterday);
    }
}

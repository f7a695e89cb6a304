package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Lists time periods, one row each: the period's name and a sentence describing when it applies.
 * A click on a row goes to the listener given to the constructor, which finds the position itself.
 */
public class TimeslotAdapter extends RecyclerView.Adapter<TimeslotAdapter.PeriodViewHolder> {
    private final Context context;
    private final int layoutRes;
    private final List<TimeslotItem> items;
    private final View.OnClickListener clickListener;

    public TimeslotAdapter(Context context, int layoutRes, List<TimeslotItem> items,
                           View.OnClickListener clickListener) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.items = items;
        this.clickListener = clickListener;
    }

    public TimeslotItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public PeriodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        view.setOnClickListener(clickListener);
        return new PeriodViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PeriodViewHolder holder, int position) {
        TimePeriod period = items.get(position).getPeriod();
        holder.titleView.setText(period.getName());
        holder.subtitleView.setText(period.describe(context));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class PeriodViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView subtitleView;

        PeriodViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            subtitleView = (TextView) itemView.findViewById(R.id.tvSubtitle);
        }
    }

    /**
     * One row: a period, the slot it belongs to (null when the list shows the periods of one slot
     * being edited) and an index (the period's index within its slot, or the selected row).
     */
    public static class TimeslotItem {
        private final TimeSlot timeSlot;
        private final TimePeriod period;
        private final int index;

        public TimeslotItem(TimeSlot timeSlot, TimePeriod period, int index) {
            this.timeSlot = timeSlot;
            this.period = period;
            this.index = index;
        }

        public TimeSlot getTimeSlot() {
            return timeSlot;
        }

        public TimePeriod getPeriod() {
            return period;
        }

        public int getIndex() {
            return index;
        }
    }
}

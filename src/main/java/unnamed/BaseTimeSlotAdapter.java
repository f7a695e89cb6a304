/*
 * Renders time slots in a RecyclerView, each row showing the slot's name as title and its matching
 * program's name as subtitle, and applies drag moves and dismissals to that same list. Text
 * colours come from the subclass's getTitleStyle and getSubtitleStyle, where 0 means a default
 * colour. The adapter keeps the list it is given rather than a copy, so getTimeSlots and every
 * move or removal act on the caller's list. The view holder shows a selection marker while an item
 * is picked up and hides it on clear.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import android.support.v4.view.ViewCompat;

public abstract class BaseTimeSlotAdapter extends RecyclerView.Adapter<BaseTimeSlotAdapter.TimeSlotViewHolder> implements ItemMoveListener {
    private Context context;
    private LayoutInflater inflater;
    private List<TimeSlot> timeSlots = Collections.emptyList();

    public BaseTimeSlotAdapter(Context context, List<TimeSlot> timeSlots) {
        this.context = context;
        this.inflater= LayoutInflater.from(this.context);
        this.timeSlots = timeSlots;
    }

    public List<TimeSlot> getTimeSlots() { return timeSlots; }

    @Override
    public TimeSlotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.adapter_time_slot_priority, parent, false);
        return new TimeSlotViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TimeSlotViewHolder holder, int position) {
        TimeSlot timeSlot = timeSlots.get(position);
        holder.titleView.setText(timeSlot.getName());
        holder.titleView.setTextColor(ContextCompat.getColor(context, getTitleColorRes()));
        holder.subtitleView.setText(timeSlot.getMatchingProgram().getName());
        holder.subtitleView.setTextColor(ContextCompat.getColor(context, getSubtitleColorRes()));
    }

    private int getSubtitleColorRes() {
        // A style of 0 falls back to R.color.status; any other value is used directly as a colour
        // resource id.
        return getSubtitleStyle() == 0 ? R.color.status : getSubtitleStyle();
    }

    private int getTitleColorRes() {
        return getTitleStyle() == 0 ? R.color.timeslot : getTitleStyle();
    }

    @Override
    public int getItemCount() {
        return timeSlots.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Only these two items change sort order: a move from 1 to 4 gives the old item 1 sort
        // order 4 and the old item 4 sort order 1, then the swap puts each at the index equal to
        // its new sort order, while items 2 and 3 stay untouched.
        timeSlots.get(fromPosition).setSortOrder(toPosition);
        timeSlots.get(toPosition).setSortOrder(fromPosition);
        Collections.swap(timeSlots, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // The list passed to the constructor must support removal here and element replacement for
        // the swap above.
        timeSlots.remove(position);
        notifyItemRemoved(position);
    }


    class TimeSlotViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        TextView titleView, subtitleView;
        LinearLayout selectedView;

        TimeSlotViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.tvTitle);
            subtitleView = (TextView)itemView.findViewById(R.id.tvSubtitle);
            selectedView = (LinearLayout)itemView.findViewById(R.id.llSelected);
            selectedView.setVisibility(View.GONE);
            ViewCompat.setElevation(itemView, 1f);
        }

        @Override
        public void onItemSelected() {
            selectedView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onItemClear() {
            ViewCompat.setElevation(itemView, 1f);
            selectedView.setVisibility(View.GONE);
        }

    }

    protected abstract int getSubtitleStyle();
    protected abstract int getTitleStyle();
}

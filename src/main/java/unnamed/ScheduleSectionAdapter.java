/*
 * Wraps another RecyclerView adapter and splices one header row per SectionItem into its list.
 * Headers are keyed by their final list position, each with an expanded flag. setSections sorts
 * the sections by sortKey and shifts each by the number of headers before it, and
 * toWrappedPosition undoes that shift for the wrapped adapter. View type 0 is reserved for
 * headers, and every wrapped type travels shifted up by one. Any change in the wrapped adapter
 * triggers a full refresh, and an empty wrapped adapter makes the whole list, headers included,
 * report zero items.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Adapter that wraps another {@link RecyclerView.Adapter} and inserts section header rows.
 */
abstract public class ScheduleSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //whether the wrapped adapter has any items
    private boolean hasItems = true;
    //used by Toggling
    private SparseBooleanArray expandedStates;
    /**
     * Keyed by adjustedPosition, so a lookup by list position tells directly whether that row is a
     * header.
     */
    private SparseArray<SectionItem> sectionItems;
    private LayoutInflater inflater;
    private RecyclerView.Adapter wrappedAdapter;
    private final Context context;


    /**
     * Provides mapping from list positions to section headers.
     */
    public static class SectionItem {
        //Sort key that tells where to place section
        int sortKey;
        //Position value computed from the content of sort key
        int adjustedPosition;
        //reference to ScheduleItem
        private Session item;


        /**
         * adjustedPosition stays 0 until setSections assigns it.
         */
        public SectionItem(int sortKey, Session item) {
            this.sortKey = sortKey;
            this.item = item;
        }

        //gets the title of the program
        public CharSequence getTitle() {
            // The header title is the program's name, not the session's label.
            return item.getProgram().getName();
        }

        //gets the entire schedule item
        public Session getItem() {
            return item;
        }
    }

    /**
     * View holder for a section header row.
     */
    class SectionViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView titleText;
        TextView timeText;
        TextView subtitleText;
        TextView subtitleTimeText;
        RelativeLayout titleLayout;
        RelativeLayout subtitleLayout;
        ImageView moreIcon;
        View divider;

        SectionViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            titleText = (TextView) itemView.findViewById(R.id.tvSectionTitle);
            timeText = (TextView) itemView.findViewById(R.id.tvSectionTitleTime);
            subtitleText = (TextView) itemView.findViewById(R.id.tvSectionSubTitle);
            subtitleTimeText = (TextView) itemView.findViewById(R.id.tvSectionSubTitleTime);

            titleLayout = (RelativeLayout) itemView.findViewById(R.id.rlTitle);
            subtitleLayout = (RelativeLayout) itemView.findViewById(R.id.rlSubtitle);

            moreIcon = (ImageView) itemView.findViewById(R.id.ivMore);

            // Found by tag rather than id, so it may be null; onBindViewHolder checks for that.
            divider = itemView.findViewWithTag("viewDivider");

            // Base elevation; onBindViewHolder raises it to 10 for a session that is active now.
            ViewCompat.setElevation(itemView, 1);
        }
    }

    /**
     * Construct adapter wrapper.
     *
     * @param context Context used to retrieve LayoutInflater to create section headers views.
     * @param adapter Adapter to wrap.
     */
    public ScheduleSectionAdapter(Context context, RecyclerView.Adapter adapter) {
        expandedStates = new SparseBooleanArray();
        sectionItems = new SparseArray<SectionItem>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        wrappedAdapter = adapter;
        this.context = context;

        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                // Each observer callback recomputes hasItems and refreshes the whole list, because
                // one insert or removal in the wrapped adapter changes how every later row lines
                // up with the fixed header positions.
                hasItems = wrappedAdapter.getItemCount() > 0;
                ScheduleSectionAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                ScheduleSectionAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                ScheduleSectionAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                ScheduleSectionAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                ScheduleSectionAdapter.this.notifyDataSetChanged();
            }
        });
    }

    //constructs new ViewHolder for section items
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is a header. Any other type had 1 added in getItemViewType and loses it here; for
        // example, wrapped type 2 arrives as 3 and is created as 2.
        if (viewType == 0) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.section_adapter_today_schedule, parent, false);
            return new SectionViewHolder(view);
        } else {
            return wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    protected abstract int getTimeslotColorRes();

    protected abstract int getStatusColorRes();

    protected abstract int getMoreIconColorRes();

    //binds viewholder to the given position
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (!isSectionPosition(position)) {
            wrappedAdapter.onBindViewHolder(holder, toWrappedPosition(position));

        } else {
            final SectionViewHolder sectionHolder = (SectionViewHolder) holder;

            Session previousItem;

            // A header whose session has a label but an empty program name is set GONE yet still
            // occupies its position.
            if (!sectionItems.get(position).getItem().getLabel().isEmpty() &&
                    sectionItems.get(position).getItem().getProgram().getName().isEmpty()) {
                sectionHolder.itemView.setVisibility(View.GONE);
            } else {
                sectionHolder.itemView.setVisibility(View.VISIBLE);
                String timeslotString  = (String) sectionItems.get(position).getTitle();

                // The " **" suffix marks override time slots in the title.
                if (sectionItems.get(position).getItem().getTimeSlot().isOverride())
                    timeslotString += " **";

                // An empty program name shows the disconnect string in black, and the row gets no
                // click listener.
                if (sectionItems.get(position).getItem().getProgram().getName().isEmpty()) {
                    sectionHolder.titleText.setText(R.string.settings_disconnect_call);
                    sectionHolder.titleText.setTextColor(ContextCompat.getColor(context, android.R.color.black));

                    sectionHolder.itemView.setOnClickListener(null);
                } else {
                    sectionHolder.titleText.setText(timeslotString);
                    sectionHolder.titleText.setTextColor(ContextCompat.getColor(context, getStatusTextColor()));

                    sectionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Flips the flag at the holder's current layout position and rebinds
                            // that row, which then shows or hides its subtitle.
                            expandedStates.put(holder.getLayoutPosition(),
                                    !expandedStates.get(holder.getLayoutPosition()));
                            ScheduleSectionAdapter.this.notifyItemChanged(holder.getLayoutPosition());
                        }
                    });
                }

                sectionHolder.timeText.setText(sectionItems.get(position).getItem().formatOriginalRange());
                sectionHolder.subtitleText.setText(sectionItems.get(position).getItem().getTimeSlot().getDescription());
                sectionHolder.subtitleText.setTextColor(ContextCompat.getColor(context, getTimeslotTextColor()));
                sectionHolder.subtitleTimeText.setText(sectionItems.get(position).getItem().formatRange());

                int moreColorRes = (getMoreIconColorRes()!=0 ? getMoreIconColorRes() : android.R.color.black);

                sectionHolder.moreIcon.setColorFilter(ContextCompat.getColor(context, moreColorRes));
                if (sectionHolder.divider != null)
                    sectionHolder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

                if (sectionItems.get(position).getItem().isActiveNow()) {
                    ViewCompat.setElevation(
                            sectionHolder.itemView, 10.0f);
                } else {
                    ViewCompat.setElevation(
                            sectionHolder.itemView, 1.0f);
                }

                if (expandedStates.get(position))
                    sectionHolder.subtitleLayout.setVisibility(View.VISIBLE);
                else
                    sectionHolder.subtitleLayout.setVisibility(View.GONE);

                previousItem = null;
                Session item = sectionItems.get(position).getItem();
                // Finds the header just before this one in key order; the first header has none.
                if ((sectionItems.indexOfKey(position)!=0) && (sectionItems.valueAt(sectionItems.indexOfKey(position)-1) != null))
                    previousItem = sectionItems.valueAt(sectionItems.indexOfKey(position) - 1).getItem();

                RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) sectionHolder.itemView.getLayoutParams();

                // An active header, and the header right after an active one, get the larger top
                // margin; every other header gets one_dp.
                if (item != null && (item.isActiveNow() || (previousItem != null && previousItem.isActiveNow()))) {
                    int topMargin = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin_addtnl);
                    param.setMargins(0, topMargin, 0, 0);
                } else {
                    int topMargin = (int) context.getResources().getDimension(R.dimen.one_dp);
                    param.setMargins(0, topMargin, 0, 0);
                }

                sectionHolder.itemView.setLayoutParams(param);
            }
        }
    }

    private int getStatusTextColor() {
        return getStatusColorRes() == 0 ?
                R.color.status : getStatusColorRes();
    }

    private int getTimeslotTextColor() {
        return getTimeslotColorRes() == 0 ?
                R.color.timeslot : getTimeslotColorRes();
    }

    //returns type of view object
    @Override
    public int getItemViewType(int position) {
        return isSectionPosition(position) ? 0 : wrappedAdapter.getItemViewType(toWrappedPosition(position)) + 1;
    }

    /**
     * Sets sections.
     *
     * @param sections SectionItem array that defines the position of the section headers.
     */
    public void setSections(SectionItem[] sections) {
        sectionItems.clear();
        // Clearing the flags means every header starts collapsed after new sections are set.
        expandedStates.clear();

        // Sorts the caller's array in place by ascending sortKey, with equal keys comparing as 0.
        Arrays.sort(sections, new Comparator() {

            @Override
            public int compare(Object object1, Object object2) {
                return compareByPosition((SectionItem) object1, (SectionItem) object2);
            }

            public int compareByPosition(SectionItem lhs, SectionItem rhs) {
                return lhs.sortKey == rhs.sortKey ? 0 : lhs.sortKey < rhs.sortKey ? -1 : 1;
            }
        });

        // Each earlier header pushes this one down by one row. For example, sortKeys 0, 2, 2
        // become positions 0, 3, 4. Ascending keys let append add to the end.
        int offset = 0;
        for (SectionItem section : sections) {
            section.adjustedPosition = (section.sortKey + offset);
            sectionItems.append(section.adjustedPosition, section);
            expandedStates.append(section.adjustedPosition, false);
            ++offset;
        }

        this.notifyDataSetChanged();
    }

    /**
     * Converts to wrapped adapter position.
     *
     * @param position Position of this adapter.
     * @return Wrapped adapter item position.
     */
    public int toWrappedPosition(int position) {
        if (isSectionPosition(position)) {
            // A header row has no wrapped position.
            return -1;
        }

        int offset = 0;

        // Subtracts one for each header at or before the position and stops at the first later
        // one. With headers at 0 and 3, position 5 maps to 3 and position 2 maps to 1.
        for (int i = 0; i < sectionItems.size(); ++i) {
            if (sectionItems.valueAt(i).adjustedPosition <= position) {
                --offset;
            } else {
                break;
            }
        }

        return position + offset;
    }

    /**
     * Returns true if position in list section should be represented.
     *
     * @return True if position is a section header position, false otherwise.
     */
    public boolean isSectionPosition(int position) {
        // SparseArray.get returns null for keys that are absent, so any non-header position yields
        // false.
        return sectionItems.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by their index in sectionItems, so the
        // third header gets MAX_VALUE - 2. Item ids come from the wrapped adapter.
        return isSectionPosition(position) ? Integer.MAX_VALUE - sectionItems.indexOfKey(position) : wrappedAdapter
                .getItemId(toWrappedPosition(position));
    }

    @Override
    public int getItemCount() {
        // Headers are counted only while the wrapped adapter has items; hasItems starts true until
        // the first change notification.
        return hasItems ? wrappedAdapter.getItemCount() + sectionItems.size() : 0;

    }
}

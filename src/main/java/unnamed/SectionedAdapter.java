/*
 * Wraps another RecyclerView adapter and puts a header row for each time slot before the wrapped
 * position given by setSections. Headers are stored by their own adapter position. Positions are
 * converted between the two numberings by counting the headers that come before. View type 0 is
 * kept for headers, and wrapped view types are shifted up by one. An observer on the wrapped
 * adapter keeps hasItems current and forwards changes. Subclasses supply three colors, where 0
 * means use the default.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

public abstract class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private RecyclerView.Adapter wrappedAdapter;
    /**
     * Starts true and is recomputed on every change from the wrapped adapter. While false,
     * getItemCount returns 0, which hides the headers as well.
     */
    private boolean hasItems = true;
    /**
     * Keyed by Section.index, the adapter position of the header row. setSections appends keys in
     * ascending order, so valueAt walks the headers from first to last.
     */
    private SparseArray<Section> sections = new SparseArray();
    private View.OnClickListener clickListener;
    private LayoutInflater inflater;
    private final Context context;
    private TimeslotsFragment.TimeslotListener listener;

    public SectionedAdapter(
            Context context, RecyclerView.Adapter orig, View.OnClickListener clickListener,
            TimeslotsFragment.TimeslotListener listener
    ) {
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.wrappedAdapter = orig;
        this.context = context;
        this.clickListener = clickListener;
        this.listener = listener;
        this.wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                SectionedAdapter.this.hasItems = SectionedAdapter.this.wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                SectionedAdapter.this.hasItems = SectionedAdapter.this.wrappedAdapter.getItemCount() > 0;
                int start = SectionedAdapter.this.toAdapterPosition(positionStart);
                int end = SectionedAdapter.this.toAdapterPosition(positionStart + itemCount - 1);
                SectionedAdapter.this.notifyItemRangeChanged(start, end - start + 1);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                SectionedAdapter.this.hasItems = SectionedAdapter.this.wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                SectionedAdapter.this.hasItems = SectionedAdapter.this.wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                SectionedAdapter.this.hasItems = SectionedAdapter.this.wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adds one for each header whose wrapped position is at or before wrappedPosition. It stops at
     * the first later header, which relies on the sort done in setSections.
     */
    private int toAdapterPosition(int wrappedPosition) {
        int offset = 0;
        for (int i = 0; i < this.sections.size() && this.sections.valueAt(i).position <= wrappedPosition; ++i) {
            ++offset;
        }
        return wrappedPosition + offset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Headers inflate the section layout. Any other type is shifted back down by one before it
        // is handed to the wrapped adapter.
        if (viewType == 0) {
            View view = LayoutInflater.from(this.context)
                    .inflate(
                            R.layout.section_adapter_timeslot, viewGroup,
                            false
                    );
            return new SectionedAdapter.SectionViewHolder(view);
        } else {
            return this.wrappedAdapter.onCreateViewHolder(viewGroup, viewType - 1);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Headers append " (Global)" for owned slots and hide the divider on the first row.
        // Because holders are recycled, the status text is fully cleared when there is no matching
        // program; otherwise it shows the program name underlined, and a click reports that
        // program's code to onFilterChanged. The image button sends the slot to onDeleteRequested.
        if (this.isSectionPosition(position)) {
            final TimeSlot timeSlot = this.sections.get(position)
                    .getTimeSlot();
            String owned = "";
            if (timeSlot.isOwned()) {
                owned = " (Global)";
            }

            final String title = timeSlot.getName() + owned;
            SectionedAdapter.SectionViewHolder vh = (SectionedAdapter.SectionViewHolder) holder;
            vh.titleView.setText(title);
            vh.titleView.setTextColor(ContextCompat.getColor(this.context, this.resolveTimeSlotColor()));
            if (vh.divider != null) {
                vh.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }
            // A filter color of 0 falls back to the platform black.
            int filterColor = this.getFilterColor() == 0 ? android.R.color.black : this.getFilterColor();
            vh.addButton.setColorFilter(ContextCompat.getColor(this.context, filterColor));
            vh.addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SectionedAdapter.this.listener.onDeleteRequested(timeSlot);
                }
            });
            if (timeSlot.getMatchingProgram() == null) {
                vh.statusText.setVisibility(View.GONE);
                vh.statusText.setText("");
                vh.statusText.setOnClickListener(null);
            } else {
                SpannableString content = new SpannableString(timeSlot.getMatchingProgram()
                        .getName());
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                vh.statusText.setVisibility(View.VISIBLE);
                vh.statusText.setText(content);
                vh.statusText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        SectionedAdapter.this.listener
                                .onFilterChanged(timeSlot.getMatchingProgram()
                                        .getCode());
                    }
                });
            }

            vh.statusText.setTextColor(ContextCompat.getColor(this.context, this.resolveStatusColor()));
        } else {
            this.wrappedAdapter.onBindViewHolder(holder, this.getWrappedPosition(position));
        }

    }

    private int resolveStatusColor() {
        return this.getStatusColor() == 0 ? R.color.status : this.getStatusColor();
    }

    private int resolveTimeSlotColor() {
        return this.getTimeSlotColor() == 0 ? R.color.timeslot : this.getTimeSlotColor();
    }

    @Override
    public int getItemViewType(int position) {
        // Wrapped view types are shifted up by one here and shifted back in onCreateViewHolder.
        return this.isSectionPosition(position) ? 0 : this.wrappedAdapter.getItemViewType(this.getWrappedPosition(position)) + 1;
    }

    /**
     * Sorts the caller's array in place by position, then gives each section index = position +
     * the number of sections before it. Example: positions 0 and 3 give indices 0 and 4, so
     * wrapped items 0 to 2 land at 1 to 3 and item 3 lands at 5. Sections with equal positions
     * produce consecutive headers.
     */
    public void setSections(SectionedAdapter.Section[] sections) {
        this.sections.clear();
        Arrays.sort(sections, new Comparator() {
            public int compare(Object o, Object o1) {
                return this.comparePosition((SectionedAdapter.Section) o, (SectionedAdapter.Section) o1);
            }

            public int comparePosition(SectionedAdapter.Section in, SectionedAdapter.Section out) {
                return in.position == out.position ? 0 : (in.position < out.position ? -1 : 1);
            }
        });
        int offset = 0;

        for (SectionedAdapter.Section section : sections) {
            section.index = section.position + offset;
            this.sections.append(section.index, section);
            ++offset;
        }

        this.notifyDataSetChanged();
    }

    public TimeSlot getTimeSlot(int position) {
        return this.sections.get(position)
                .getTimeSlot();
    }

    /**
     * Returns -1 for a header row. Otherwise subtracts the headers whose index is at or before
     * position: with headers at 0 and 4, position 5 maps to 3.
     */
    public int getWrappedPosition(int position) {
        if (this.isSectionPosition(position)) {
            return -1;
        } else {
            int offset = 0;

            for (int i = 0; i < this.sections.size() && this.sections.valueAt(i).index <= position; ++i) {
                --offset;
            }

            return position + offset;
        }
    }

    public boolean isSectionPosition(int position) {
        return this.sections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE in header order (first MAX_VALUE, second
        // MAX_VALUE - 1). Rows from the wrapped adapter keep its ids.
        return this.isSectionPosition(position) ? 2147483647L - (long) this.sections.indexOfKey(
                position) : this.wrappedAdapter.getItemId(this.getWrappedPosition(position));
    }

    @Override
    public int getItemCount() {
        // Total rows are the wrapped items plus one row per section.
        return this.hasItems ? this.wrappedAdapter.getItemCount() + this.sections.size() : 0;
    }

    protected abstract int getStatusColor();

    protected abstract int getTimeSlotColor();

    protected abstract int getFilterColor();

    /**
     * position is the wrapped position this header comes before. index is its adapter position,
     * filled in by setSections.
     */
    public static class Section {
        int index;
        int position;
        private TimeSlot timeSlot;

        public Section(int position, TimeSlot timeSlot) {
            this.position = position;
            this.timeSlot = timeSlot;
        }

        public TimeSlot getTimeSlot() {
            return this.timeSlot;
        }
    }

    /**
     * A click anywhere on the header row goes to the shared click listener. The long-click handler
     * returns false, so the long click is not consumed. The divider is looked up by tag, which is
     * why binding checks it for null.
     */
    class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView addButton;
        TextView statusText;
        View divider;

        SectionViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.tvSectionTitle);
            this.addButton = (ImageView) itemView.findViewById(R.id.ivAddStep);
            this.statusText = (TextView) itemView.findViewById(R.id.tvAssignStatus);
            this.divider = itemView.findViewWithTag("viewDivider");
            ViewUtils.setElevation(
                    itemView,
                    2.0F
            );
            itemView.setOnClickListener(SectionedAdapter.this.clickListener);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }
    }
}

/*
 * Wraps another RecyclerView adapter and places section header rows between its items. Header rows
 * are stored in a SparseArray keyed by their outer adapter position. setSections computes those
 * keys from each section's order, and toInnerPosition maps any other outer position back to the
 * wrapped adapter's index. View type 0 is kept for headers by shifting the wrapped adapter's types
 * up by one. A data observer on the wrapped adapter redraws everything and hides every row,
 * headers included, once it is empty. Subclasses supply the tint and text color resources, where 0
 * means use the default.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

public abstract class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private RecyclerView.Adapter innerAdapter;

    /**
     * Starts true and is changed only by the observer, so until the wrapped adapter first
     * notifies, the count includes the headers even when it has no items.
     */
    private boolean hasItems = true;
    /**
     * Keys are outer positions of header rows. setSections appends them in rising order, which
     * toInnerPosition relies on when it walks the array by index.
     */
    private SparseArray<Section> sections = new SparseArray<>();

    private LayoutInflater inflater;

    private View.OnClickListener headerClickListener;

    private StatusFragment.ItemListener itemListener;

    public SectionAdapter(Context context, RecyclerView.Adapter adapter, View.OnClickListener headerClickListener, StatusFragment.ItemListener itemListener) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        innerAdapter = adapter;
        this.context = context;
        this.headerClickListener = headerClickListener;
        this.itemListener = itemListener;

        // Every kind of change is handled the same way: recompute hasItems and redraw everything.
        // Forwarding the ranges as they are would not work, because they are inner positions, not
        // outer rows.
        innerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasItems = innerAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = innerAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = innerAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = innerAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                hasItems = innerAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Type 0 is a header; any other type was raised by one in getItemViewType, so one is taken
        // off before delegating.
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(
                    ResourceIds.LayoutIds.section_adapter_status,
                    viewGroup,
                    false);
            return new SectionViewHolder(view);
        }
        return innerAdapter.onCreateViewHolder(viewGroup, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (isSection(position)) {
            SectionViewHolder holder = (SectionViewHolder) viewHolder;
            holder.titleView.setText(sections.get(position).getTitle());
            holder.titleView.setTextColor(ContextCompat.getColor(context, resolveTextColor()));

            if (holder.dividerView != null) {
                // Only the first section header hides its divider
                holder.dividerView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }

            // A tint of 0 means none was given and falls back to black; otherwise it is a color
            // resource id resolved by ContextCompat.
            int accentColor = getTintColorRes() == 0 ? android.R.color.black : getTintColorRes();
            holder.addView.setColorFilter(ContextCompat.getColor(context, accentColor));

            // The click looks up the section at the position this row was bound for and passes its
            // program to itemListener.
            holder.addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemListener.onItemClick(sections.get(position).getStatus());
                }
            });

        } else {
            innerAdapter.onBindViewHolder(viewHolder, toInnerPosition(position));
        }
    }

    private int resolveTextColor() {
        return getTextColorRes() == 0 ? ResourceIds.ColorIds.status : getTextColorRes();
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ?
                0 : innerAdapter.getItemViewType(toInnerPosition(position)) + 1;
    }

    /**
     * Sorts the caller's array in place by order, then moves each header down by the number of
     * headers before it. Example: orders 0, 2, 5 give positions 0, 3 and 7. Equal orders still get
     * distinct, adjacent positions, for example 2, 2 giving 3 and 4 after a header at 0.
     */
    public void setSections(Section[] sections) {
        this.sections.clear();
        Arrays.sort(sections, sectionsComparator);
        int offset = 0;
        for (Section section : sections) {
            section.position = section.order + offset;
            this.sections.append(section.position, section);
            offset++;
        }
        notifyDataSetChanged();
    }

    /**
     * Orders sections by ascending order value; the raw Comparator needs the casts below.
     */
    private Comparator sectionsComparator = new Comparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareOrder((Section) lhs, (Section) rhs);
        }

        public int compareOrder(Section lhs, Section rhs) {
            return (lhs.order == rhs.order) ? 0 : ((lhs.order < rhs.order) ? -1 : 1);
        }
    };

    /**
     * Valid only for header positions; elsewhere sections.get returns null.
     */
    public Program getStatusAt(int position) {
        return sections.get(position).getStatus();
    }

    /**
     * Returns -1 for a header. Otherwise it subtracts the number of headers at or before the
     * position. With headers at 0, 3 and 7, outer 5 passes two headers and maps to inner 3.
     */
    public int toInnerPosition(int outerPosition) {
        if (isSection(outerPosition)) {
            return -1;
        }
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).position <= outerPosition) {
                offset--;
            } else {
                break;
            }
        }
        return outerPosition + offset;
    }

    public boolean isSection(int position) {
        return sections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index, so no two headers share an
        // id.
        return isSection(position) ? Integer.MAX_VALUE - sections.indexOfKey(position)
                : innerAdapter.getItemId(toInnerPosition(position));
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the wrapped adapter is empty, so the headers disappear too.
        return hasItems ? innerAdapter.getItemCount() + sections.size() : 0;
    }

    /**
     * order is the wrapped adapter index of the section's first item; position is the outer row,
     * filled in by setSections.
     */
    public static class Section {
        int position;
        int order;
        private Program status;

        public Section(int firstPosition, Program status) {
            order = firstPosition;
            this.status = status;
        }

        public CharSequence getTitle() {
            return status.getName();
        }

        public Program getStatus() {
            return status;
        }
    }

    protected abstract int getTintColorRes();

    protected abstract int getTextColorRes();

    class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView addView;
        View dividerView;

        SectionViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(ResourceIds.ViewIds.tvSectionTitle);
            addView = (ImageView) itemView.findViewById(ResourceIds.ViewIds.ivAddStep);
            // The divider is found by tag and may be absent from the layout, so binding checks it
            // for null.
            dividerView = itemView.findViewWithTag("viewDivider");
            ViewUtils.setElevation(itemView, 2.0F);
            itemView.setOnClickListener(headerClickListener);
        }
    }
}

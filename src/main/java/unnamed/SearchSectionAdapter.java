/*
 * Wraps another recycler adapter and inserts header rows at positions set by setSections,
 * translating positions and view types between the combined list and the wrapped one. Headers use
 * view type 0 and wrapped types are shifted up by one. toWrappedPosition subtracts the headers at
 * or before a position. An observer on the wrapped adapter forwards its change events and hides
 * every row, headers included, while the wrapped adapter is empty.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Adapter which adds section headers and forwards other calls to the wrapped adapter.
 */
public class SearchSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private int rowLayoutRes;
    private int titleViewId;
    private LayoutInflater inflater;
    private RecyclerView.Adapter wrappedAdapter;
    /**
     * Starts true, so headers count before the wrapped adapter reports any change. Afterwards it
     * tracks whether the wrapped adapter has items.
     */
    private boolean hasSections = true;
    /**
     * Keyed by each header's position in the combined list.
     */
    private SparseArray<Section> sectionHeaders = new SparseArray<>();

    public SearchSectionAdapter(Context context, int rowLayoutRes, int titleViewId,
                                RecyclerView.Adapter wrappedAdapter) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rowLayoutRes = rowLayoutRes;
        this.titleViewId = titleViewId;
        this.wrappedAdapter = wrappedAdapter;
        this.context = context;

        this.wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Each callback recomputes the flag before notifying, so getItemCount reports 0
                // while the wrapped list is empty.
                hasSections = wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasSections = wrappedAdapter.getItemCount() > 0;
                SearchSectionAdapter.this.notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasSections = wrappedAdapter.getItemCount() > 0;
                SearchSectionAdapter.this.notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasSections = wrappedAdapter.getItemCount() > 0;
                SearchSectionAdapter.this.notifyItemRangeRemoved(positionStart, itemCount);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
            return new SectionHeaderHolder(view, titleViewId);
        }
        // Undoes the shift of one applied in getItemViewType.
        return wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeader(position)) {
            SectionHeaderHolder headerHolder = (SectionHeaderHolder) holder;
            headerHolder.titleView.setText(sectionHeaders.get(position).title);

            if (headerHolder.divider != null) {
                // The header at the top of the list hides its divider.
                headerHolder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }
        } else {
            wrappedAdapter.onBindViewHolder(holder, toWrappedPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? 0 : wrappedAdapter.getItemViewType(toWrappedPosition(position)) + 1;
    }

    /**
     * Sections are given as starts in the wrapped list, and each header's position adds one for
     * every header before it. Example: starts 0 and 3 become positions 0 and 4, so the combined
     * list reads header, three rows, header, the rest. The given array is sorted in place.
     */
    public void setSections(Section[] sections) {
        sectionHeaders.clear();
        Arrays.sort(sections, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareSections((Section) lhs, (Section) rhs);
            }

            public int compareSections(Section lhs, Section rhs) {
                // Sections with equal starts compare equal and end up at consecutive positions.
                return lhs.start == rhs.start ? 0 : lhs.start < rhs.start ? -1 : 1;
            }
        });
        int offset = 0;
        for (Section section : sections) {
            section.position = section.start + offset;
            sectionHeaders.append(section.position, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    /**
     * Converts a position in this adapter to a position in the wrapped adapter.
     *
     * @param position Position in this adapter.
     * @return Position in wrapped adapter or -1 if position points to a section header.
     */
    public int toWrappedPosition(int position) {
        if (isSectionHeader(position)) {
            return -1; // There is no matching list item for a header.
        }

        // Example: with headers at 0 and 4, position 2 passes one header and maps to 1, and
        // position 6 passes both and maps to 4. The loop can stop at the first header beyond the
        // position because SparseArray keeps its keys in ascending order.
        int offset = 0;
        for (int i = 0; i < sectionHeaders.size(); ++i) {
            if (sectionHeaders.valueAt(i).position <= position)
                --offset;
            else
                break;
        }

        return position + offset;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index, so the first header gets
        // MAX_VALUE and the second MAX_VALUE - 1.
        return isSectionHeader(position) ? (Integer.MAX_VALUE - sectionHeaders.indexOfKey(position)) :
                wrappedAdapter.getItemId(toWrappedPosition(position));
    }

    @Override
    public int getItemCount() {
        return hasSections ? wrappedAdapter.getItemCount() + sectionHeaders.size() : 0;
    }

    public boolean isSectionHeader(int position) {
        return sectionHeaders.get(position) != null;
    }

    public static class Section {
        /**
         * start is set by the caller; position is filled in by setSections.
         */
        int start;
        int position;
        CharSequence title;

        public Section(int start, CharSequence title) {
            this.start = start;
            this.title = title;
        }
    }

    public static class SectionHeaderHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public View divider;

        public SectionHeaderHolder(View view, int titleId) {
            super(view);
            this.titleView = (TextView) view.findViewById(titleId);
            // The divider is optional: it is found by tag and is null when the row layout has
            // none.
            this.divider = view.findViewWithTag("divider");
        }
    }

}
